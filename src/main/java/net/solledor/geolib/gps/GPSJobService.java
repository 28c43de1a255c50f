package net.solledor.geolib.gps;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job that Scheduler can schedule in place of the alarm: each run is one tracking tick.
 */
public class GPSJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        GpsTrackerAlarmReceiver.track(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
