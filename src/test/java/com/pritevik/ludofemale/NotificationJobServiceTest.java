/*
 * Runs the polling job end to end. Before each test a TestServer is started, NotificationUrl
 * points at its /notify path, the activity is launched to schedule the job, and MyID is set to
 * "me". After each test the property is cleared and the server stopped. The tests drive the job
 * through AppStart.runScheduledJobs and check the request, the posted notifications and the
 * NotifyPrefs counters.
 */
package com.pritevik.ludofemale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobServiceTest {
    private TestServer server;
    private NotificationActivity activity;
    private SharedPreferences notifyPrefs;

    @Before
    public void launch() throws Exception {
        server = new TestServer();
        // Set before launching because the job reads the property each time it runs.
        System.setProperty("NotificationUrl", server.url("/notify"));
        activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Stored after launch but before any job run, so it reaches the request as myid=me.
        activity.getSharedPreferences("DefaultPrefs", Context.MODE_PRIVATE).edit().putString("MyID", "me").commit();
        notifyPrefs = activity.getSharedPreferences("NotifyPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void stop() {
        System.clearProperty("NotificationUrl");
        server.stop();
    }

    @Test
    public void jobPostsANewNotificationOnceAndSendsUserDetails() throws Exception {
        server.answers.put("/notify", "{\"id\":\"5\",\"HtmlMessage\":\"Hi\"}".getBytes(StandardCharsets.UTF_8));

        AppStart.runScheduledJobs(activity);
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        String token = activity.getSharedPreferences("DefaultPrefs", Context.MODE_PRIVATE).getString("FB_ID", "");
        String request = server.requests.get(0);
        // User details travel as form fields: the body starts with myid=me& and includes
        // fb=<token>& and the package name.
        assertTrue(request, request.startsWith("POST /notify myid=me&") && request.contains("&fb=" + token + "&") && request.contains("&package=com.pritevik.ludofemale&"));

        // A second run gets id 5 again. The server is asked twice and NotifyLoadCount is 2, but
        // NotifyViewCount stays 1, so the repeated id shows nothing new.
        AppStart.runScheduledJobs(activity);
        assertEquals(2, server.requests.size());
        assertEquals(2, notifyPrefs.getInt("NotifyLoadCount", 0));
        assertEquals(1, notifyPrefs.getInt("NotifyViewCount", 0));
    }

    @Test
    public void answerThatIsNotJsonCountsAFailure() throws Exception {
        // "busy" is not JSON, so the job counts one failure and posts nothing.
        server.answers.put("/notify", "busy".getBytes(StandardCharsets.UTF_8));

        AppStart.runScheduledJobs(activity);
        assertEquals(1, notifyPrefs.getInt("NotifyFailCount", 0));
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }
}
