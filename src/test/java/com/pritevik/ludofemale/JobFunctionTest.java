/*
 * Exercises JobFunction directly against a TestServer that is started fresh before each test and
 * stopped after it. The tests cover posting notifications from JSON, beacon requests, raw URL
 * connections, downloads into bitmaps and files, HTML-to-text conversion and the Firebase calls.
 * Each test asserts on the shadow NotificationManager, on the NotifyPrefs and DefaultPrefs
 * preferences, or on the requests the server recorded.
 */
package com.pritevik.ludofemale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobFunctionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so these come from that test's application.
     */
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void customLayoutNotificationShowsMessageAndIsCounted() throws Exception {
        // Worked case: "<b>Hello</b> there" shows as "Hello there" in notification_text, #FF0000
        // equals Color.RED, and BigStyle "1" adds a big content view. NotifyViewCount goes from 0
        // to 1 and id "7" is kept.
        JobFunction.Notificaion(context, new JSONObject().put("HtmlMessage", "<b>Hello</b> there").put("TextColor", "#FF0000")
                .put("BigStyle", "1").put("open", "https://example.org/offer").put("id", "7"));

        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        TextView text = notification.contentView.apply(context, null).findViewById(R.id.notification_text);
        assertEquals("Hello there", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertNotNull(notification.bigContentView);
        // Tapping the notification leads back to NotificationActivity rather than straight to the
        // open address.
        assertEquals(NotificationActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        SharedPreferences notifyPrefs = context.getSharedPreferences("NotifyPrefs", Context.MODE_PRIVATE);
        assertEquals(1, notifyPrefs.getInt("NotifyViewCount", 0));
        assertEquals("7", notifyPrefs.getString("id", ""));
    }

    @Test
    public void onlyHtmlMessagePostsAndDefaultTypeUsesHeadlineTextAndChannel() throws Exception {
        // A message without HtmlMessage posts nothing.
        JobFunction.Notificaion(context, new JSONObject().put("TextMessage", "no message"));
        assertEquals(0, shadowOf(notificationManager).size());

        // NotificationType "default" uses the standard title and text with no custom contentView,
        // and creates the named channel.
        JobFunction.Notificaion(context, new JSONObject().put("HtmlMessage", "<i>x</i>").put("NotificationType", "default")
                .put("Headline", "Title").put("TextMessage", "Body").put("ChannelID", "offers"));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification.contentView);
        assertNotNull(notificationManager.getNotificationChannel("offers"));
    }

    @Test
    public void soundUrlWithoutChannelIdIsSavedAndPosted() throws Exception {
        server.answers.put("/ring.mp3", "sound".getBytes(StandardCharsets.UTF_8));
        // With no ChannelID, the downloaded sound is saved as default.mp3 in the files directory.
        JobFunction.Notificaion(context, new JSONObject().put("HtmlMessage", "x").put("soundurl", server.url("/ring.mp3")));

        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals("sound", new String(Files.readAllBytes(new File(context.getFilesDir(), "default.mp3").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void dataSendUrlReachesServerByGetAndPost() throws Exception {
        // For GET the fields are appended to the URL as key=value&, so the recorded line ends in
        // "from=push& " with the empty body after the space. For POST the same encoding goes in
        // the body.
        JobFunction.Notificaion(context, new JSONObject().put("DataSendUrl", server.url("/beacon?")).put("DataSendType", "get").put("from", "push"));
        JobFunction.Notificaion(context, new JSONObject().put("DataSendUrl", server.url("/beacon")).put("DataSendType", "post").put("from", "push"));

        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(0), server.requests.get(0).matches("GET /beacon\\?.*from=push& "));
        assertTrue(server.requests.get(1), server.requests.get(1).matches("POST /beacon .*from=push&"));
    }

    @Test
    public void urlConnectionReturnsPostedAnswerAndNothingForHeaderOnly() {
        server.answers.put("/n", "{\"id\":\"1\"}".getBytes(StandardCharsets.UTF_8));

        // Each line of the answer comes back followed by "\n". The second argument is sent as the
        // POST body, and "HeaderOnly" gives "".
        assertEquals("{\"id\":\"1\"}\n", JobFunction.URLConnection(server.url("/n"), "a=1", ""));
        assertEquals("POST /n a=1", server.requests.get(0));
        assertEquals("", JobFunction.URLConnection(server.url("/n"), "", "HeaderOnly"));
    }

    @Test
    public void servedFilesBecomeBitmapAndSavedFile() throws Exception {
        server.answers.put("/icon.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher_round.png")));
        server.answers.put("/ring.mp3", "sound".getBytes(StandardCharsets.UTF_8));

        // The bundled launcher icon decodes to width 48, and a path the server answers with 404
        // gives null.
        assertEquals(48, JobFunction.getBitmapfromUrl(server.url("/icon.png")).getWidth());
        assertNull(JobFunction.getBitmapfromUrl(server.url("/missing.png")));
        Uri saved = JobFunction.url2URI(context, "ring.mp3", server.url("/ring.mp3"));
        assertEquals(new File(context.getFilesDir(), "ring.mp3").getPath(), saved.getPath());
        assertEquals("sound", new String(Files.readAllBytes(Paths.get(saved.getPath())), StandardCharsets.UTF_8));
        // A name that climbs out of the files directory with "../" yields null.
        assertNull(JobFunction.url2URI(context, "../ring.mp3", server.url("/ring.mp3")));
    }

    @Test
    public void spannableDropsTagsAndTakesNull() {
        assertEquals("bold text", JobFunction.Spannable("<b>bold</b> text").toString());
        // null input gives an empty result rather than an exception.
        assertEquals("", JobFunction.Spannable(null).toString());
    }

    @Test
    public void firebaseSubscribesDefaultTopicAndKeepsToken() throws Exception {
        JobFunction.Firebase(context, "subscribeToTopic", "");
        JobFunction.Firebase(context, "getInstanceId", "");
        // Runs whatever the Firebase calls posted to the main thread before checking.
        shadowOf(Looper.getMainLooper()).idle();

        // The empty topic argument selects the default topic from R.string.subscribeToTopic.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.endsWith(" " + context.getString(R.string.subscribeToTopic)));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, MyFunction.getUserDetails(context).getString("FB_ID"));
    }
}
