package com.google.android.gms.location;

import java.util.List;

/**
 * Stand-in for the play-services class of this name, which no registry here serves: the activities
 * detected at one time, the most confident first among equals. Written from its callers in
 * net.solledor.geolib.
 */
public class ActivityRecognitionResult {

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> _probableActivities, long _time, long _elapsedRealtimeMillis) {
        probableActivities = _probableActivities;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    /**
     * The activity with the highest confidence; the first of them on a tie, null when none.
     */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : probableActivities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }
}
