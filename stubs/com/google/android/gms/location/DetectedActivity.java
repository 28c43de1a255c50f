package com.google.android.gms.location;

/**
 * Stand-in for the play-services class of this name, which no registry here serves: an activity
 * the device was seen doing, with the confidence (0-100) of that guess. Written from its callers in
 * net.solledor.geolib.
 */
public class DetectedActivity {

    public static final int STILL = 0;
    public static final int ON_FOOT = 1;
    public static final int WALKING = 2;
    public static final int RUNNING = 3;
    public static final int ON_BICYCLE = 4;
    public static final int IN_VEHICLE = 5;
    public static final int TILTING = 6;
    public static final int UNKNOWN = 7;

    private final int type;
    private final int confidence;

    public DetectedActivity(int _type, int _confidence) {
        type = _type;
        confidence = _confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity[type=" + type + ", confidence=" + confidence + "]";
    }
}
