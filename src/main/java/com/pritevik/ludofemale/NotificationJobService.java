/*
 * Runs the periodic polling job. onStartJob hands JobFunction.JobService to a new thread and
 * returns true so the job stays active; that thread calls jobFinished with no reschedule once it
 * is done.
 */
package com.pritevik.ludofemale;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class NotificationJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Network is refused on the main thread
        new Thread(new Runnable() { @Override public void run() {
            JobFunction.JobService(NotificationJobService.this);
            jobFinished(params, false);
        }}).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to run the job again if it is stopped early.
        return true;
    }
}
