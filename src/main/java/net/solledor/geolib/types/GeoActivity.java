/*
 * Holds one activity reported by the server, either a path or a staypoint, with its location,
 * start and end times, status, several optional names and a sensor activity. parseActivities fills
 * each instance field by field from the "data" array of a JSON response. The time helpers clip an
 * activity to a single local calendar day so that durations and time strings can be shown per day.
 * getName picks a display name through a fixed fallback order.
 */
package net.solledor.geolib.types;

import android.location.Location;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoActivity{
    public static final String JSON_KEY_ACTIVITIES = "data";
    public static final String JSON_KEY_LATITUDE = "latitude";
    public static final String JSON_KEY_LONGITUDE = "longitude";
    public static final String JSON_KEY_START_TIME = "start_time";
    public static final String JSON_KEY_END_TIME = "end_time";
    public static final String JSON_KEY_TYPE = "type";
    public static final String JSON_KEY_ACTIVITY_ID = "activity_id";
    public static final String JSON_KEY_LOCATION_ID = "location_id";
    public static final String JSON_KEY_STATUS = "status";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_FS_NAME = "fs_name";
    public static final String JSON_KEY_INTENDED_TYPE = "personalized_location";
    public static final String JSON_KEY_FS_CATEGORY = "fs_category";
    public static final String JSON_KEY_INDOORS = "io";
    public static final String JSON_KEY_SENSOR_ACTIVITY = "sensor_activity_all";
    
    private Location location;
    private Calendar start;
    private Calendar end;
    private Type type;
    private int locationId;
    private int id;
    private Status status;
    private String fs_category;
    private String fs_name;
    private String intended_type;
    private String name;
    private boolean indoors;
    private GeoRecord.SolleDorSensorActivity sensorActivity;
    
    public enum Type
    {
        PATH, STAYPOINT;

        /**
         * The match is case-insensitive, so "P" or "p" gives PATH and any other string gives
         * STAYPOINT. A null string throws.
         */
        public static Type parseEnum(String _typeStr){
            return (_typeStr.toUpperCase().equals("P") ? PATH : STAYPOINT);
        }
    }

    public enum Status{
        CURRENT,DETECTED,COMPLETE;
        /**
         * Cached once because values() returns a new array on each call.
         */
        private static final Status[] vals = values();
        public static  Status parseEnum(int _typeStr){
            // Maps an ordinal to a status: 0 is CURRENT, 1 is DETECTED, 2 is COMPLETE. Any other
            // number throws ArrayIndexOutOfBoundsException.
            return vals[_typeStr];
        }
    }

    public long getEndTimestamp(){
        // Epoch milliseconds of the end time.
        return end.getTime().getTime();
    }
    public String getStartTimeStr(){
        // Formats only the time of day in the default locale, so the date is not shown.
        DateFormat dateFormat = DateFormat.getTimeInstance();
        return dateFormat.format(start.getTime());
    }

    public String getEndTimeStr(){
        DateFormat dateFormat = DateFormat.getTimeInstance();
        return dateFormat.format(end.getTime());
    }

    public int getLocationId() {
 		return locationId;
 	}

 	public int getActivityId() {
 		return id;
 	}

    public String getStartTimeInDayStr(Calendar _day){
        // Copies the given day so that the caller's Calendar is not changed when it is moved to
        // midnight.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(_day.getTimeInMillis());
        setStartOfDay(day);

        DateFormat dateFormat = DateFormat.getTimeInstance();
        // Shows the later of the start time and midnight of the given day. An activity that began
        // at 22:30 the day before therefore shows midnight.
        return (start.getTimeInMillis() > day.getTimeInMillis() ? dateFormat.format(start.getTime()) : dateFormat.format(day.getTime()));
    }
    public String getEndTimeInDayStr(Calendar _day){
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(_day.getTimeInMillis());
        setEndOfDay(day);

        DateFormat dateFormat = DateFormat.getTimeInstance();
        // Shows the earlier of the end time and 23:59:59.999 of the given day. This clips an
        // activity that runs past midnight.
        return (end.getTimeInMillis() > day.getTimeInMillis() ? dateFormat.format(day.getTime()) : dateFormat.format(end.getTime()));
    }
    public long getDuration(){
        // Milliseconds between start and end.
        return end.getTimeInMillis() - start.getTimeInMillis();
    }
    /**
     * Returns the length of the overlap between the activity and the local day containing _Day.
     * For example, an activity from 22:00 to 02:00 next day, queried for the second day, gives
     * 02:00 minus 00:00, which is 7,200,000 ms. For a day the activity does not touch, the result
     * is negative.
     */
    public long getDurationInDay(Calendar _Day){
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(_Day.getTimeInMillis());
        setStartOfDay(dayStart);

        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTimeInMillis(_Day.getTimeInMillis());
        setEndOfDay(dayEnd);

        if(dayStart.getTimeInMillis() < start.getTimeInMillis()){
            dayStart.setTimeInMillis(start.getTimeInMillis());
        }
        if(dayEnd.getTimeInMillis() > end.getTimeInMillis()){
            dayEnd.setTimeInMillis(end.getTimeInMillis());
        }

        return dayEnd.getTimeInMillis() - dayStart.getTimeInMillis();
    }
    public Type getType(){
        return type;
    }

    public GeoRecord.SolleDorSensorActivity getSensorActivity() {
        return sensorActivity;
    }

    public String getName(){
        String name;

        // Fallback order: intended_type, name, fs_name, fs_category, then the location id, and
        // finally "Path". Null and empty strings are both skipped.
        if (intended_type != null && !intended_type.isEmpty()) {
            name = intended_type;
        } else if (this.name != null && !this.name.isEmpty()) {
            name = this.name;
        } else if (fs_name != null && !fs_name.isEmpty()) {
            name = fs_name;
        } else if (fs_category != null && !fs_category.isEmpty()) {
            name = fs_category;
        } else if (locationId != 0) {
            name = "ID:"+locationId;
        } else {
            name = "Path";
        }

        return name;
    }
    /**
     * A missing or non-array "data" value yields an empty list. If any element lacks activity_id,
     * latitude, longitude, start_time, end_time, type or status, a JSONException is thrown, and no
     * partial list is returned.
     */
    public static ArrayList<GeoActivity> parseActivities(String _activitiesJson) throws JSONException{
        ArrayList<GeoActivity> activities = new ArrayList<GeoActivity>();


        JSONObject jResponse = new JSONObject(_activitiesJson); // data is in "data" tag
        JSONArray jActivities = jResponse.optJSONArray(JSON_KEY_ACTIVITIES);

        if (jActivities != null){
            for(int iActivity = 0; iActivity < jActivities.length(); iActivity++){
                JSONObject jAct = jActivities.getJSONObject(iActivity);
                GeoActivity geoActivity = new GeoActivity();
                geoActivity.id = jAct.getInt(JSON_KEY_ACTIVITY_ID);
                // A Location needs a provider name. Only latitude and longitude are filled in.
                geoActivity.location = new Location("unknown");
                geoActivity.location.setLatitude(jAct.getDouble(JSON_KEY_LATITUDE));
                geoActivity.location.setLongitude(jAct.getDouble(JSON_KEY_LONGITUDE));
                geoActivity.start = Calendar.getInstance();
                // Start and end times are read as epoch milliseconds in the device's default time
                // zone.
                geoActivity.start.setTimeInMillis(jAct.getLong(JSON_KEY_START_TIME));
                geoActivity.end = Calendar.getInstance();
                geoActivity.end.setTimeInMillis(jAct.getLong(JSON_KEY_END_TIME));
                geoActivity.type = Type.parseEnum(jAct.getString(JSON_KEY_TYPE));
                // Optional fields fall back to defaults when absent: 0 for location_id and an
                // empty string for the name fields.
                geoActivity.locationId = jAct.optInt(JSON_KEY_LOCATION_ID);
                geoActivity.status = Status.parseEnum(jAct.getInt(JSON_KEY_STATUS));
                geoActivity.name = jAct.optString(JSON_KEY_NAME);
                geoActivity.fs_name = jAct.optString(JSON_KEY_FS_NAME);
                geoActivity.intended_type = jAct.optString(JSON_KEY_INTENDED_TYPE);
                geoActivity.fs_category = jAct.optString(JSON_KEY_FS_CATEGORY);
                // The sensor activity is parsed by GeoRecord from the same JSON object.
                geoActivity.sensorActivity = GeoRecord.SolleDorSensorActivity.valueOfJson(jAct);

                if (geoActivity.name == "null")
                	geoActivity.name = null;
                
                if (geoActivity.intended_type == "null")
                	geoActivity.intended_type = null;

                if (geoActivity.fs_category == "null")
                	geoActivity.fs_category = null;

                if (geoActivity.fs_name == "null")
                	geoActivity.fs_name = null;

                // Defaults to false when "io" is absent or not a boolean.
                geoActivity.indoors = jAct.optBoolean(JSON_KEY_INDOORS);

                activities.add(geoActivity);
            }
        }
        return activities;
    }

    /**
     * Mutates the given Calendar in place, keeping its date and moving it to local midnight.
     */
    private void setStartOfDay(Calendar _day){
        _day.set(Calendar.HOUR_OF_DAY, 0);
        _day.set(Calendar.MINUTE, 0);
        _day.set(Calendar.SECOND, 0);
        _day.set(Calendar.MILLISECOND, 0);
    }
    /**
     * The last millisecond of the day, so that a full day measured by getDurationInDay is
     * 86,399,999 ms.
     */
    private void setEndOfDay(Calendar _day){
        _day.set(Calendar.HOUR_OF_DAY, 23);
        _day.set(Calendar.MINUTE, 59);
        _day.set(Calendar.SECOND, 59);
        _day.set(Calendar.MILLISECOND, 999);
    }
}
