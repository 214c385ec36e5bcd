package com.pritevik.ludofemale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here, beside the notification server stand-in:
 * mvn test -Dtest=AppStart -DNotificationUrl=http://localhost:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) System.out.println(item.msg);
        runScheduledJobs(activity);
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Runs each scheduled job as the system would: starts its service, starts the job and waits until it finishes. */
    static void runScheduledJobs(Context context) throws Exception {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // The service class is taken from the JobInfo, so whatever service was scheduled is
            // the one built and run.
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            // The parameters are null; the service only passes them back to jobFinished.
            service.onStartJob(null);
            // Waits up to 120 s, checking every 50 ms, for the background thread to call
            // jobFinished. On timeout it moves on without failing.
            long deadline = System.currentTimeMillis() + 120000;
            while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        }
        // Work the job posted to the main thread runs here, before the caller inspects
        // notifications or preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
