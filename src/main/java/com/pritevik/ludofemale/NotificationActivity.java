/*
 * Launch entry point that sets up push and polling. It asks JobFunction.Firebase to subscribe to a
 * topic and to fetch the token, then schedules NotificationJobService as a periodic job that needs
 * any network. A launch carrying a NotificationOpen extra hands that address to a viewer and
 * closes the activity.
 */
package com.pritevik.ludofemale;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JobFunction.Firebase(this, "subscribeToTopic", "");
        JobFunction.Firebase(this, "getInstanceId", "");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is fixed at 1, so scheduling on each launch replaces the pending job instead
        // of adding another. 15 * 60 * 1000 ms is 15 minutes, the shortest period the platform
        // allows.
        jobScheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, NotificationJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000)
                .build());
        // Only launches carrying the extra are forwarded and finished; a plain launch stays open.
        if (getIntent().hasExtra("NotificationOpen")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("NotificationOpen"))));
            finish();
        }
    }
}
