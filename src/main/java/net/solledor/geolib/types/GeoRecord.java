/*
 * Holds one tracked fix (an Android Location, nearby Wi-Fi names, accelerometer samples and
 * activity-recognition results) and turns lists of such records into a single JSON string.
 * Accelerometer samples are kept twice: as a list of records and as three comma-terminated text
 * buffers, one per axis, which convertToJson splits and parses back into numbers. Location and
 * ActivityRecognitionResult are transient and travel through writeObject and readObject, which
 * must read values back in exactly the order they were written. The nested enum maps activity
 * codes to the names used as JSON keys in convertToJson and parsed back by valueOfJson.
 */
package net.solledor.geolib.types;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.solledor.geolib.accelerometer.AccelerometerRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoRecord implements Serializable {


    // Neither class is Serializable: writeObject and readObject carry them.
    private transient Location location;
    /**
     * addAccelerometerData replaces this list rather than merging into it, and addAccelerometerRec
     * appends to whichever list is held at the time, including one a caller passed in.
     */
    private ArrayList<AccelerometerRecord> accelerometerDataAL = new ArrayList<AccelerometerRecord>();
    /**
     * Stays null until set; convertToJson then writes an empty wifi array.
     */
    private String[] wifis = null;
    private transient ActivityRecognitionResult activityResult = null;
    /**
     * Each axis buffer holds values that are each followed by a comma, e.g. "0.1,9.8,".
     * convertToJson expects all three buffers to hold the same number of values.
     */
    private StringBuffer accelerometer_x = new StringBuffer();
    private StringBuffer accelerometer_y = new StringBuffer();
    private StringBuffer accelerometer_z = new StringBuffer();

    public GeoRecord() {

    }



    public GeoRecord(Location location) {
        this();
        this.location = location;
    }

    public void setLocation(Location location){
        this.location = location;
    }

    public void addWiFi(String[] wifis){
        this.wifis = wifis;
    }

    /**
     * Appends every sample's axes to the text buffers but replaces the list. After two calls with
     * 3 samples each, the buffers hold 6 values and the list holds 3. A null argument empties the
     * list and leaves the buffers untouched.
     */
    public void addAccelerometerData(ArrayList<AccelerometerRecord> accDataArr){
        if(accDataArr!=null) {
            for (int i = 0; i < accDataArr.size(); i++) {
                AccelerometerRecord accData = accDataArr.get(i);
                accelerometer_x.append(accData.getX() + ",");
                accelerometer_y.append(accData.getY() + ",");
                accelerometer_z.append(accData.getZ() + ",");
            }
            accelerometerDataAL = accDataArr;
        }
        else
            accelerometerDataAL = new ArrayList<AccelerometerRecord>();




    }

    /**
     * Appends to all three buffers and the list for each sample, keeping their counts in step.
     */
    public void addAccelerometerRec(AccelerometerRecord r){
        accelerometer_x.append(r.getX() + ",");
        accelerometer_y.append(r.getY() + ",");
        accelerometer_z.append(r.getZ() + ",");
        accelerometerDataAL.add(r);
    }

    public void setDetectedActivities(ActivityRecognitionResult _activityResult){
        this.activityResult = _activityResult;
    }


    /**
     * Both activity getters return null until setDetectedActivities receives a result;
     * convertToJson uses that null to skip the activities block.
     */
    public List<DetectedActivity> getAllActivities(){
        return activityResult!=null ? activityResult.getProbableActivities() : null;
    }

    public DetectedActivity getMostProbableActivity(){
        return activityResult!=null ? activityResult.getMostProbableActivity() : null;
    }


    public String getAccelerometer_x(){
        return accelerometer_x.toString();
    }

    public String getAccelerometer_y(){
        return accelerometer_y.toString();
    }

    public String getAccelerometer_z(){
        return accelerometer_z.toString();
    }

    /**
     * The setters replace a whole buffer, so the caller must keep the three axis counts equal for
     * the index loop in convertToJson.
     */
    public void setAccelerometer_x(String accelerometer_x){
         this.accelerometer_x = new StringBuffer(accelerometer_x);
    }

    public void setAccelerometer_y(String accelerometer_y){
        this.accelerometer_y = new StringBuffer(accelerometer_y);
    }

    public void setAccelerometer_z(String accelerometer_z){
         this.accelerometer_z = new StringBuffer(accelerometer_z);
    }

    /**
     * Reads activityResult directly, so a result must already be set through setDetectedActivities
     * or readObject.
     */
    public boolean isUserInVehicle(){
            return (activityResult.getMostProbableActivity().getType()==DetectedActivity.IN_VEHICLE);
    }

    public String[] getWifis() {
        return wifis;
    }

    /**
     * Builds {"locations":[...]} with one object per record. Every record must carry a location,
     * because its fields are read directly.
     */
    public static String convertToJson(ArrayList<GeoRecord> locations) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (GeoRecord geoLocation : locations) {

            JSONObject ob = new JSONObject();
            ob.put("latitude", geoLocation.getLocation().getLatitude());
            ob.put("longitude", geoLocation.getLocation().getLongitude());
            ob.put("time", geoLocation.getLocation().getTime());
            ob.put("bearing", geoLocation.getLocation().getBearing());
            ob.put("altitude", geoLocation.getLocation().getAltitude());
            ob.put("accuracy", geoLocation.getLocation().getAccuracy());
            ob.put("speed", geoLocation.getLocation().getSpeed());
            ob.put("provider", geoLocation.getLocation().getProvider());


            JSONArray jsonArrayWifi = new JSONArray();

            // Each Wi-Fi name becomes an {"ssid": name} object, in array order.
            if(geoLocation.getWifis()!=null){

                for (String str : geoLocation.getWifis()) {
                    JSONObject obWifi = new JSONObject();
                    obWifi.put("ssid", str);
                    jsonArrayWifi.put(obWifi);
                }

            }

            JSONObject accelerometerJSONObject = new JSONObject();


            JSONObject jAct = new JSONObject();

            if(geoLocation.getAllActivities()!=null){
                // Only activities with confidence above zero are written, keyed by enum name, e.g.
                // IN_VEHICLE:75; valueOfJson reads these keys back.
                for (DetectedActivity actEntry: geoLocation.activityResult.getProbableActivities()){
                    int probability = actEntry.getConfidence();
                    if (probability > 0){
                        String act_name = SolleDorSensorActivity.valueOfAndroid(actEntry.getType()).toString();
                        jAct.put(act_name,probability);
                    }
                }



              // Accelerometer data is exported only inside this branch, so a record without
              // activity results gets an empty accelerometer object.
              String ax =  geoLocation.getAccelerometer_x();
             String ay = geoLocation.getAccelerometer_y();
            String az=  geoLocation.getAccelerometer_z();


                if (ax!=null && ax.length()>0 && ay!=null && az!=null){
                    // split drops trailing empty strings, so "0.1,9.8," gives two values, not
                    // three. The Y and Z arrays are indexed by the X array's length.
                    String[] AccXstr = ax.split(",");
                    String[] AccYstr = ay.split(",");
                    String[] AccZstr = az.split(",");

                    ArrayList<Float> AccXFloat = new ArrayList<Float>();
                    ArrayList<Float> AccYFloat = new ArrayList<Float>();
                    ArrayList<Float> AccZFloat = new ArrayList<Float>();

                    for (int i=0; i<AccXstr.length; i++){
                        AccXFloat.add(Float.valueOf(AccXstr[i]));
                        AccYFloat.add(Float.valueOf(AccYstr[i]));
                        AccZFloat.add(Float.valueOf(AccZstr[i]));
                    }

                    // A fix time of zero leaves the accelerometer object empty even when samples
                    // exist.
                    if(geoLocation.getLocation().getTime()!=0){
                    accelerometerJSONObject.put("start_time",geoLocation.getLocation().getTime() );
                    accelerometerJSONObject.put("x",new JSONArray(AccXFloat));
                    accelerometerJSONObject.put("y",new JSONArray(AccYFloat));
                    accelerometerJSONObject.put("z",new JSONArray(AccZFloat));
                    }
                }


            }

            ob.put("accelerometer",accelerometerJSONObject);
            ob.put("activities", jAct);
            ob.put("wifi", jsonArrayWifi);

            jsonArray.put(ob);

        }

        JSONObject res = new JSONObject();
        res.put("locations", jsonArray);
        return res.toString();

    }

    public ArrayList<AccelerometerRecord> getAccelerometerData() {
        return accelerometerDataAL;
    }

    /**
     * Each of these setters creates a Location with provider "unknown" on first use, so fields can
     * be filled in one at a time.
     */
    public void setAccuracy(float accuracy){
        if(location==null)
            location = new Location("unknown");
        location.setAccuracy(accuracy);
    }

    public void setAltitude(double altitude){
        if(location==null)
            location = new Location("unknown");
        location.setAltitude(altitude);
    }

    public void setBearing(float bearing){
        if(location==null)
            location = new Location("unknown");
        location.setBearing(bearing);
    }

    public void setLatitude(double latitude){
        if(location==null)
            location = new Location("unknown");
        location.setLatitude(latitude);
    }

    public void setLongitude(double longitude){
        if(location==null)
            location = new Location("unknown");
        location.setLongitude(longitude);
    }

    /**
     * Unlike the other setters, this one creates a missing Location with the given provider
     * instead of "unknown".
     */
    public void setProvider(String provider){
        if(location==null)
            location = new Location(provider);
        else
            location.setProvider(provider);
    }

    public void setSpeed(float speed){
        if(location==null)
            location = new Location("unknown");
        location.setSpeed(speed);
    }

    public void setTime(long time){
        if(location==null)
            location = new Location("unknown");
        location.setTime(time);
    }

    public void setWifis(String[] wifis){
        this.wifis = wifis;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The location goes as its parcel bytes, the activities as type and confidence pairs (-1 for
     * none).
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields: wifis, the accelerometer list and the three buffers.
        // The extra values below follow in a fixed order that readObject mirrors.
        out.defaultWriteObject();
        Parcel p = Parcel.obtain();
        // A null location is still written into the parcel, and it reads back as null.
        p.writeParcelable(location, 0);
        out.writeObject(p.marshall());
        // recycle returns the Parcel to the pool; marshall has already copied its bytes out.
        p.recycle();
        List<DetectedActivity> acts = getAllActivities();
        // -1 marks a missing result so that readObject leaves activityResult null, while 0
        // restores an empty one.
        out.writeInt(acts == null ? -1 : acts.size());
        for (int i = 0; acts != null && i < acts.size(); i++) {
            out.writeInt(acts.get(i).getType());
            out.writeInt(acts.get(i).getConfidence());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] bytes = (byte[]) in.readObject();
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it is rewound before
        // reading.
        p.setDataPosition(0);
        location = p.readParcelable(Location.class.getClassLoader());
        p.recycle();
        int count = in.readInt();
        if (count >= 0) {
            List<DetectedActivity> acts = new ArrayList<DetectedActivity>();
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the type is read before the
                // confidence, matching the write order.
                acts.add(new DetectedActivity(in.readInt(), in.readInt()));
            }
            // As when read from the database, the result takes the location's time.
            long time = location != null ? location.getTime() : 0;
            activityResult = new ActivityRecognitionResult(acts, time, time);
        }
    }


    public enum SolleDorSensorActivity {

        // KEEP THESE ORDER !!!
        UNKNOWN(DetectedActivity.UNKNOWN,0),TILTING(DetectedActivity.TILTING,1),
        STILL(DetectedActivity.STILL,2), ON_FOOT(DetectedActivity.ON_FOOT,3),
        WALKING(DetectedActivity.WALKING,4), RUNNING(DetectedActivity.RUNNING,5),
        /**
         * solleDorActCode matches each constant's position, 0 to 16.
         */
        ON_BICYCLE(DetectedActivity.ON_BICYCLE,6), IN_VEHICLE(DetectedActivity.IN_VEHICLE,7),
        // Custom SolleDor Activities
        ON_MOTORBIKE(-1,8), IN_CAR(-1,9), IN_TAXI(-1,10), IN_BUS(-1,11),
        ON_TRAIN(-1,12), IN_TRUCK(-1,13), IN_MOTORHOME(-1,14),
        ON_AEROPLANE(-1,15), ON_BOAT(-1,16);

        /**
         * androidActCode is -1 for every constant that has no Android counterpart.
         */
        int androidActCode;
        int solleDorActCode;
        private static Map<Integer, SolleDorSensorActivity> intAndroidValMap = new HashMap<Integer, GeoRecord.SolleDorSensorActivity>();
        private static Map<Integer, SolleDorSensorActivity> intSolleDorValMap = new HashMap<Integer, SolleDorSensorActivity>();

        static {
            // All custom constants share androidActCode -1. Later puts overwrite earlier ones, so
            // valueOfAndroid(-1) returns ON_BOAT. solleDorActCode values are unique, so that map
            // keeps every constant.
            for (SolleDorSensorActivity sEnum : SolleDorSensorActivity.values()){
                intAndroidValMap.put(sEnum.androidActCode, sEnum);
                intSolleDorValMap.put(sEnum.solleDorActCode, sEnum);
            }
        }

        SolleDorSensorActivity (int _detectedActCode, int _solleDorCode) {
            this.androidActCode = _detectedActCode;
            this.solleDorActCode = _solleDorCode;
        }

        public static SolleDorSensorActivity valueOfAndroid(int detectedAct) {
            return intAndroidValMap.get(detectedAct);
        }

        /**
         * Returns null for any code outside 0 to 16.
         */
        public static SolleDorSensorActivity valueOfSolleDor(int solleDorCode) {
            return intSolleDorValMap.get(solleDorCode);
        }

        /**
         * Picks the key with the highest probability inside the sensor-activity object. It falls
         * back to UNKNOWN when that object is absent or has no keys.
         */
        public static SolleDorSensorActivity valueOfJson(JSONObject jObj) {
            SolleDorSensorActivity activity;
            JSONObject jGeoActObj = jObj.optJSONObject(GeoActivity.JSON_KEY_SENSOR_ACTIVITY);
            if (jGeoActObj==null)
                activity = UNKNOWN;
            else {
                activity = UNKNOWN;
                Iterator<String> itr = jGeoActObj.keys();
                double maxProbability = 0.0;
                while (itr.hasNext()) {
                    String key = itr.next();
                    double probability = jGeoActObj.optDouble(key, 0.0);
                    // Using >= lets ties and zero values win. Of {"walking":40,"still":40}, the
                    // key that comes later in iteration order is chosen, and a single key with 0
                    // still replaces UNKNOWN.
                    if (probability >= maxProbability) {
                        maxProbability = probability;
                        // Keys are upper-cased and matched by constant name; a key that names no
                        // constant makes valueOf throw IllegalArgumentException.
                        activity = SolleDorSensorActivity.valueOf(key.toUpperCase(Locale.ROOT));
                    }
                }
            }
            return activity;
        }
    }
}
