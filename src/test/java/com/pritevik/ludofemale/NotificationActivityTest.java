/*
 * Checks NotificationActivity's launch under Robolectric. A plain launch leaves exactly one
 * periodic NotificationJobService job needing any network, stores a non-empty FB_ID and stays
 * open. A launch with NotificationOpen starts ACTION_VIEW on that address and finishes.
 */
package com.pritevik.ludofemale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void launchSchedulesPollingJobAndKeepsToken() {
        // setup() drives the activity through create, start and resume, so the whole onCreate has
        // run.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();

        List<JobInfo> jobs = activity.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(NotificationJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        // FB_ID gets filled through the launch's getInstanceId call.
        assertFalse(activity.getSharedPreferences("DefaultPrefs", Context.MODE_PRIVATE).getString("FB_ID", "").isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notificationOpenViewsItsAddressAndFinishes() {
        // ACTION_MAIN stands for a launcher start; only the extra changes the behaviour.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("NotificationOpen", "https://example.org/offer");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();

        // The started intent is recorded by the shadow instead of being resolved.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/offer", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
