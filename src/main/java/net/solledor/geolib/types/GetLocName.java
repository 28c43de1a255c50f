/*
 * Parses a JSON place description into its name, category and personalised-location strings,
 * tagged with an id the caller supplies; parseLocName is the only code shown that fills these
 * fields.
 */
package net.solledor.geolib.types;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocName {

    private static final String JSON_KEY_PERSONALIZEDLOCATION = "personalized_location";
    public static final String JSON_KEY_FSNAME = "fs_name";
    private static final String JSON_KEY_FSCATEGORY = "fs_category";


    String fs_category;
    String fs_name;
    String personalied_location;
    int id;

    public static GetLocName parseLocName(String _locNameJson, int id) throws JSONException {
        JSONObject newJson = new JSONObject(_locNameJson);
        GetLocName locName = new GetLocName();
        // getString throws JSONException when a key is absent. A value that reads as the text
        // "null", as a JSON null does, is stored as an empty string.
        locName.fs_name = newJson.getString(JSON_KEY_FSNAME).equals("null") ? "" : newJson.getString(JSON_KEY_FSNAME);
        locName.fs_category = newJson.getString(JSON_KEY_FSCATEGORY).equals("null") ? "" : newJson.getString(JSON_KEY_FSCATEGORY);
        locName.personalied_location = newJson.getString(JSON_KEY_PERSONALIZEDLOCATION).equals("null") ? "" : newJson.getString(JSON_KEY_PERSONALIZEDLOCATION);
        locName.id = id;
        return locName;
    }


    public int getId() {
        return id;
    }

    public String getFs_category() {
        return fs_category;
    }

    public String getFs_name() {
        return fs_name;
    }

    public String getPersonalied_location() {
        return personalied_location;
    }
}
