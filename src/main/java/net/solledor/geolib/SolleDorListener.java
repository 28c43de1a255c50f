package net.solledor.geolib;

import android.location.Location;

/**
 * Callbacks invoked by SolleDor's receiver, one for each broadcast action.
 */
public interface SolleDorListener {
    public void onNewStayPoint();
    public void onEditStaypPoint();
    public void onWakeUp();
    public void onLocalLocationDetected(Location location);
    public void onDBChangeDetected(int records);
    public void onLastSentLocation(Location location);
    public void onLastRejectedLocation(Location location);
}
