/*
 * Holds one predicted move: a target number, its probability and a time value, all read from the
 * "prediction" array of a server JSON response. parsePrediction creates each instance and sets
 * only those three fields. nameLocation stays null until a caller sets it through setNameLocation.
 */
package net.solledor.geolib.types;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPrediction{
    /**
     * Despite the constant's name, this key holds the prediction array.
     */
    public static final String JSON_KEY_ACTIVITIES = "prediction";
    private static final String JSON_KEY_TIMETOJUMP = "timeToJump";
    private static final String JSON_KEY_JUMPTO = "jumpTo";
    private static final String JSON_KEY_PROBABILITY = "probability";
    
    double probability;
    int jumpTo;
    double timeToJump;
    /**
     * Not filled in by parsePrediction. Callers set it afterwards.
     */
    String nameLocation;

    public GeoPrediction(){
    }

    public void setNameLocation(String nameLocation) {
       this.nameLocation = nameLocation;
    }

    public String getNameLocation() {
        return nameLocation;
    }

    public double getProbability(){ return probability; }
    public double getTimeToJump(){
        return timeToJump;
    }
    public int getJumpTo(){
        return jumpTo;
    }
    /**
     * A missing or non-array "prediction" value gives an empty list. An element missing jumpTo,
     * probability or timeToJump throws a JSONException, and no partial list is returned.
     */
    public static ArrayList<GeoPrediction> parsePrediction(String _predictionsJson) throws JSONException{
        ArrayList<GeoPrediction> predictions = new ArrayList<GeoPrediction>();

        JSONObject jResponse = new JSONObject(_predictionsJson); // data is in "prediction" tag
        JSONArray jPredictions = jResponse.optJSONArray(JSON_KEY_ACTIVITIES);

        if (jPredictions != null){
            for(int iPrediction = 0; iPrediction < jPredictions.length(); iPrediction++){
                JSONObject jPrediction = jPredictions.getJSONObject(iPrediction);
                GeoPrediction geoPrediction = new GeoPrediction();
                geoPrediction.jumpTo = jPrediction.getInt(JSON_KEY_JUMPTO);
                geoPrediction.probability = jPrediction.getDouble(JSON_KEY_PROBABILITY);
                // Read as a double exactly as sent, with no change of units.
                geoPrediction.timeToJump = jPrediction.getDouble(JSON_KEY_TIMETOJUMP);

                predictions.add(geoPrediction);
            }
        }
        return predictions;
    }

}
