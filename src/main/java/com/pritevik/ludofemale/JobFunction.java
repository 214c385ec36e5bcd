/*
 * Fetches a notification description as JSON from a server, turns it into an Android system
 * notification, and reports back over HTTP. JobService posts the user details from
 * MyFunction.getUserDetails to MyFunction.NotificationUrl through URLConnection, parses the reply,
 * and passes it to Notificaion only when its "id" differs from the one stored in the "NotifyPrefs"
 * preferences. Notificaion builds the notification from optional JSON keys, downloading images
 * with getBitmapfromUrl and sounds with url2URI, then may ping a "DataSendUrl" and records
 * counters and the last id in those same preferences. Firebase separately subscribes to a
 * messaging topic or forwards the current token to MyFunction.FirebaseToken. Most failures are
 * caught inside each method, so callers get "", null or nothing back rather than an exception.
 */
package com.pritevik.ludofemale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Has only static methods and no fields, so the counters and last seen id shared between calls
 * live in SharedPreferences.
 */
public class JobFunction {

    /**
     * Dispatches on FirebaseType: "subscribeToTopic" subscribes to topic, and "getInstanceId"
     * requests the messaging token; any other value does nothing. FirebaseType must not be null
     * because equals is called on it, and topic must not be null in the subscribe branch.
     */
    public static void Firebase(Context context, String FirebaseType, String topic) {
        if (FirebaseType.equals("subscribeToTopic")) {
            String subscribeToTopic = topic;
            // An empty topic falls back to the subscribeToTopic string resource, so callers can
            // pass "" to use the app's default topic.
            if (subscribeToTopic.isEmpty()) subscribeToTopic = context.getString(R.string.subscribeToTopic);
            // Subscription completes asynchronously after this method has returned, and its
            // outcome is not passed back to the caller.
            FirebaseMessaging.getInstance().subscribeToTopic(subscribeToTopic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() { @Override public void onComplete(@NonNull Task<Void> task) {try{if (task.isSuccessful()) {} else {}}catch(Exception e){}}});
        }
        else if (FirebaseType.equals("getInstanceId")) {
            // The token arrives in a later callback; a failed task returns early, so
            // MyFunction.FirebaseToken only ever receives a token from a successful task.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {@Override public void onComplete(@NonNull Task<String> task) {if (!task.isSuccessful()) { return;} MyFunction.FirebaseToken(context, task.getResult()); }});
        }
    }

    /**
     * Builds and posts a notification only when jObject has "HtmlMessage"; the data report and the
     * preference update further down run either way. The stages run in order: read user details,
     * configure the builder, optional custom layouts, tap intent, channel on Android 8.0+, sound,
     * notify, report, counters. Each stage has its own catch, so a bad key only skips its own
     * stage.
     */
    public static void Notificaion(Context context, JSONObject jObject) {
        // The player is only prepared and started in the "MediaSound" branch below, which
        // registers release as its completion listener.
        MediaPlayer ring = new MediaPlayer();
        JSONObject userDetails = new JSONObject();
        String MyID = "";
        String VERSION_CODE = "";
        String MacAddr = "";
        try {
            // If this throws, userDetails stays an empty object and the three reads below all fall
            // back to "".
            userDetails = MyFunction.getUserDetails(context);
        }catch(Exception e){}
        try{if(userDetails.has("MyID")){MyID = userDetails.optString("MyID");}else{MyID = "";}}catch(Exception e){MyID = "";}
        try{if(userDetails.has("VERSION_CODE")){VERSION_CODE = userDetails.optString("VERSION_CODE");}else{VERSION_CODE = "";}}catch(Exception e){VERSION_CODE = "";}
        try{if(userDetails.has("Mac")){MacAddr = userDetails.optString("Mac");}else{MacAddr = "";}}catch(Exception e){MacAddr = "";}
        // Query string that is appended to image URLs when "ImageWithData" is present. Every
        // non-alphanumeric character of the MAC becomes '-', so "AA:BB:CC:00:11:22" is sent as
        // "AA-BB-CC-00-11-22"; the package name is appended unencoded and n is always 2.
        String PostString = "myid=" + Uri.encode(MyID)+ "&v=" + Uri.encode(VERSION_CODE) + "&mac=" + Uri.encode(MacAddr.replaceAll("[^A-Za-z0-9]", "-")) + "&package=" + context.getPackageName() + "&n=2";
        try {
            if (jObject.has("HtmlMessage")) {
                //Normal Notifications Start
                NotificationCompat.Builder normalNotificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id)).setSmallIcon(R.mipmap.ic_launcher_round).setPriority(Notification.PRIORITY_HIGH);
                // Only the presence of "NoAutoCancel" counts, not its value; without it the
                // notification is dismissed when tapped. "setOngoing" works the same way.
                if (jObject.has("NoAutoCancel")) {normalNotificationBuilder.setAutoCancel(false);} else {normalNotificationBuilder.setAutoCancel(true);}
                if (jObject.has("setOngoing")) {normalNotificationBuilder.setOngoing(true);}

                // Without "Headline" the title is the HTML message rendered through Spannable.
                if(jObject.has("Headline")){normalNotificationBuilder.setContentTitle(jObject.getString("Headline"));}else{normalNotificationBuilder.setContentTitle(Spannable(jObject.getString("HtmlMessage")));}
                if(jObject.has("TextMessage")){normalNotificationBuilder.setContentText(jObject.getString("TextMessage"));}

                Bitmap NotificationImage = null;
                try {
                    if(jObject.has("Image_Url")) {
                        //Image bitmaps gets
                        if(jObject.has("ImageWithData")){ NotificationImage = getBitmapfromUrl(jObject.getString("Image_Url") + "?" + PostString);}else{ NotificationImage = getBitmapfromUrl(jObject.getString("Image_Url"));}
                        if (NotificationImage != null) {
                            try { normalNotificationBuilder.setLargeIcon(NotificationImage); } catch (Exception ignore) { }
                        }
                    }
                } catch (Exception ignore) { NotificationImage = null; }
                // The custom layout is used unless NotificationType is exactly "default", so a
                // missing key also selects it. In this branch the title is always replaced by the
                // rendered HTML message, overriding any "Headline".
                if(!jObject.has("NotificationType") || !jObject.getString("NotificationType").equals("default")) {
                    //Using Custom Layout
                    //Normal Notifications Start
                    normalNotificationBuilder.setContentTitle(Spannable(jObject.getString("HtmlMessage")));
                    //Normal Notifications (notificaion_bar)
                    RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.notificaion_bar);
                    smallRemoteView.setTextViewText(R.id.notification_text, Spannable(jObject.getString("HtmlMessage")));
                    if (NotificationImage != null) {
                        smallRemoteView.setImageViewBitmap(R.id.big_icon, NotificationImage);
                    }

                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; an
                    // unparsable value throws, is ignored, and the layout keeps its own colour.
                    if (jObject.has("BackgroundColor")) {
                        try {
                            smallRemoteView.setInt(R.id.notification_bar, "setBackgroundColor", Color.parseColor(jObject.getString("BackgroundColor")));
                        }catch(Exception ignore){}
                    }
                    if (jObject.has("TextColor")) {
                        try {
                            smallRemoteView.setInt(R.id.notification_text, "setTextColor", Color.parseColor(jObject.getString("TextColor")));
                        }catch(Exception ignore){}
                    }
                    if (jObject.has("TextSize")) {
                        try {
                            // The value must be a float string such as "14.5";
                            // TextView.setTextSize(float) interprets it in sp.
                            smallRemoteView.setFloat(R.id.notification_text, "setTextSize", Float.parseFloat(jObject.getString("TextSize")));
                        }catch(Exception ignore){}
                    }

                    // Both calls install the same view as the collapsed content.
                    normalNotificationBuilder.setContent(smallRemoteView).setCustomContentView(smallRemoteView);
                    //Normal Notifications End


                    //Normal Big Notifications (notificaion_big)
                    try {
                        // The expanded view is built when either a big picture or "BigStyle" is
                        // present; with only "BigStyle" it shows text and no picture.
                        if (jObject.has("Big_Picture_Url") || jObject.has("BigStyle")) {
                            RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.notificaion_big);
                            // The expanded text can differ from the collapsed one; otherwise both
                            // show "HtmlMessage".
                            if (jObject.has("Big_Picture_HtmlMessage")) {
                                bigRemoteView.setTextViewText(R.id.notification_text, Spannable(jObject.getString("Big_Picture_HtmlMessage")));
                            } else {
                                bigRemoteView.setTextViewText(R.id.notification_text, Spannable(jObject.getString("HtmlMessage")));
                            }
                            if (jObject.has("Big_Picture_Url")) {
                                // When Big_Picture_Url equals Image_Url and that earlier download
                                // succeeded, the bitmap is reused and no second request is made;
                                // otherwise it is downloaded again under the same "ImageWithData"
                                // query rule.
                                if (jObject.has("Image_Url") && jObject.getString("Image_Url").equals(jObject.getString("Big_Picture_Url")) && NotificationImage != null) {
                                } else {
                                    NotificationImage = null;
                                    if(jObject.has("ImageWithData")){ NotificationImage = getBitmapfromUrl(jObject.getString("Big_Picture_Url") + "?" + PostString);}else{ NotificationImage = getBitmapfromUrl(jObject.getString("Big_Picture_Url"));}
                                }
                                if (NotificationImage != null) {
                                    bigRemoteView.setImageViewBitmap(R.id.notification_img, NotificationImage);
                                }
                            }
                            if (jObject.has("BackgroundColor")) {
                                try {
                                    bigRemoteView.setInt(R.id.notification_big, "setBackgroundColor", Color.parseColor(jObject.getString("BackgroundColor")));
                                }catch(Exception ignore){}
                            }
                            if (jObject.has("TextColor")) {
                                try {
                                    bigRemoteView.setInt(R.id.notification_text, "setTextColor", Color.parseColor(jObject.getString("TextColor")));
                                }catch(Exception ignore){}
                            }
                            if (jObject.has("TextSize")) {
                                try {
                                    bigRemoteView.setFloat(R.id.notification_text, "setTextSize", Float.parseFloat(jObject.getString("TextSize")));
                                }catch(Exception ignore){}
                            }
                            if (jObject.has("maxLines")) {
                                try {
                                    // maxLines must be an integer string such as "3"; a value like
                                    // "3.0" throws NumberFormatException and the line limit is
                                    // left unset.
                                    bigRemoteView.setInt(R.id.notification_text, "setMaxLines", Integer.parseInt(jObject.getString("maxLines")));
                                }catch(Exception ignore){}
                            }
                            normalNotificationBuilder.setCustomBigContentView(bigRemoteView);
                        }
                    } catch (Exception ignore) { }
                    //Normal Big Notifications End
                    //Normal Notifications End
                }
                try{
                if(jObject.has("open")){
                    // A tap opens NotificationActivity with the "open" value as the
                    // "NotificationOpen" extra, starting a fresh task that clears the existing
                    // one. With request code 0 and FLAG_UPDATE_CURRENT, each new notification
                    // overwrites the extras of the previous pending intent. Without "open" a tap
                    // does nothing.
                    Intent notificationIntent = new Intent(context, NotificationActivity.class).putExtra("NotificationOpen", jObject.getString("open")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    normalNotificationBuilder.setContentIntent(contentIntent);
                }
                }catch(Exception ignore){}
                //Normal Notifications End





                //Version 8.0 Or Above Notification Channel Add Start
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The default channel is registered on every call unless "ChannelID"
                        // replaces it below.
                        NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                        if (jObject.has("ChannelID")) {
                            //Notification channel Create Start
                            channel = new NotificationChannel(jObject.getString("ChannelID"), jObject.getString("ChannelID"), NotificationManager.IMPORTANCE_HIGH);
                            if (jObject.has("ChannelSoundUrl")) {
                                //Channel Sound Url
                                Uri uri = url2URI(context, jObject.getString("ChannelID") + "." + jObject.getString("ChannelSoundUrl").substring(jObject.getString("ChannelSoundUrl").lastIndexOf(".") + 1), jObject.getString("ChannelSoundUrl"));
                                if (uri != null) {
                                    channel.setSound(uri, new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build());
                                    normalNotificationBuilder.setSound(uri);
                                }
                            }
                        }
                        // Vibration starts enabled. "silent" then clears both vibration and sound,
                        // and "noVibration" is applied last, so it turns vibration off whatever
                        // happened before.
                        channel.enableVibration(true);

                        if (jObject.has("silent")) {
                            channel.enableVibration(false);
                            channel.setSound(null, null);
                        } else {
                            channel.enableVibration(true);
                        }
                        if (jObject.has("noVibration")) {
                            channel.enableVibration(false);
                        }

                        channel.enableLights(true);
                        channel.canShowBadge();
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        // Any exception while building the channel skips registration, but the
                        // notification is still posted below.
                        notificationManager.createNotificationChannel(channel);
                        //Notification channel Create End
                    }
                }catch(Exception ignore){}
                //Version 8.0 Or Above Notification Channel Add End

                try {
                    if (jObject.has("soundurl")) {
                        // Same naming rule as the channel sound, using the default channel id as
                        // prefix when there is no "ChannelID". url2URI returns an existing file of
                        // that name without downloading again, so the name acts as the cache key.
                        Uri uri = url2URI(context, jObject.optString("ChannelID", context.getString(R.string.default_notification_channel_id)) + "." + jObject.getString("soundurl").substring(jObject.getString("soundurl").lastIndexOf(".") + 1), jObject.getString("soundurl"));
                        if (uri != null) {
                            // With "MediaSound", the sound plays through MediaPlayer instead of
                            // the notification; the value "silent" additionally mutes the
                            // notification itself. prepare() is synchronous and blocks until the
                            // file is loaded.
                            if (jObject.has("MediaSound")) {
                                if (jObject.getString("MediaSound").equals("silent")) {
                                    normalNotificationBuilder.setSilent(true);
                                }
                                    ring.reset();
                                    ring.setDataSource(context, uri);
                                    ring.prepare();
                                    ring.setOnCompletionListener(MediaPlayer::release);
                                    ring.start();
                            } else {
                                normalNotificationBuilder.setSound(uri);
                            }
                        }
                    } else if (jObject.has("silent")) {
                        normalNotificationBuilder.setSilent(true);
                    } else {
                        // With neither key the system default notification sound is used; on
                        // Android 8.0+ the channel's sound takes precedence over the builder's.
                        normalNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                    // The fixed id 0 means each new notification replaces the previous one this
                    // app posted with id 0.
                    notificationManager.notify(0, normalNotificationBuilder.build());
                } catch (Exception ex) {  }

            }else{
            }
        }catch(Exception ignore){

        }
        try {
            // Runs whether or not a notification was built. When "DataSendType" is present, the
            // identifying query built below replaces the earlier PostString.
            if (jObject.has("DataSendUrl")) {
                if (jObject.has("DataSendType")){
                    String macAddr = "";
                    try{macAddr = getMacAddr();}catch (Exception ex){}
                    // The identifier is the wlan0 MAC when available, otherwise MyID from
                    // "DefaultPrefs", otherwise nothing. Each part ends with "&", so a result
                    // looks like "mac=AA-BB-CC-00-11-22&from=x&".
                    if(!macAddr.isEmpty()){
                        PostString = "mac=" + Uri.encode(macAddr.replaceAll("[^A-Za-z0-9]", "-")) + "&";
                    }else {
                        try {
                            SharedPreferences defaultPrefs = context.getSharedPreferences("DefaultPrefs", Context.MODE_PRIVATE);
                            String SharedPrefMyID = defaultPrefs.getString("MyID", "");
                            if (!SharedPrefMyID.isEmpty()) {
                                PostString = "myid=" + Uri.encode(SharedPrefMyID) + "&";
                            }else{
                                PostString = "";
                            }
                        }catch(Exception ex){PostString = "";}
                    }

                    if (jObject.has("from")) {
                        PostString = PostString + "from=" + Uri.encode(jObject.getString("from")) + "&";
                    }
                    // "get" appends PostString directly to DataSendUrl, so that URL must already
                    // end where query text can follow, such as with "?". "post" sends it as the
                    // request body, and any other value sends no data at all.
                    if (jObject.has("DataSendType") && jObject.getString("DataSendType").equals("get")) {
                        URLConnection(jObject.getString("DataSendUrl") + PostString, "","HeaderOnly");
                    } else if (jObject.has("DataSendType") && jObject.getString("DataSendType").equals("post")) {
                        URLConnection(jObject.getString("DataSendUrl"), PostString,"HeaderOnly");
                    } else {
                        URLConnection(jObject.getString("DataSendUrl"), "","HeaderOnly");
                    }
                } else {
                    // Every report uses "HeaderOnly", so only the response code is read and the
                    // body is discarded.
                    URLConnection(jObject.getString("DataSendUrl"), "","HeaderOnly");
                }
            }
        }catch(Exception ignore){}

        try {
            SharedPreferences sharedPref = context.getSharedPreferences("NotifyPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // NotifyViewCount counts every call, including calls without "HtmlMessage" that show
            // nothing.
            int NotifyViewCount = sharedPref.getInt("NotifyViewCount", 0);
            NotifyViewCount++;
            editor.putInt("NotifyViewCount", NotifyViewCount);
            // The id is stored only when it is non-empty and differs from the stored one; "No id
            // defined" is the placeholder used when nothing is stored yet.
            if(jObject.has("id") && (!jObject.getString("id").isEmpty()) && (!jObject.getString("id").equals(sharedPref.getString("id","No id defined")))) {
                editor.putString("id", jObject.getString("id"));
            }
            // commit writes synchronously on the calling thread; its boolean result is not
            // checked.
            editor.commit();
        }catch(Exception ex){}
    }

    /**
     * Sends a request to server_url and returns the body, or "" when ReadStream is "HeaderOnly" or
     * on any failure. A non-empty PostData makes HttpURLConnection send a POST; otherwise it sends
     * a GET.
     */
    public static String URLConnection(String server_url, String PostData, String ReadStream) {
        String JsonResponse =  "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(server_url);
            connection = (HttpURLConnection) url.openConnection();
            // Connecting may take up to 10 seconds and each read up to 30 seconds before an
            // exception ends the call with "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            StringBuilder response = new StringBuilder();
            if(!ReadStream.equals("HeaderOnly")){
                connection.setDoInput(true);
            }
            if(!PostData.isEmpty()) {
                connection.setDoOutput(true);
                // getOutputStream connects implicitly, so the later connect call has no further
                // effect on this path.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(PostData);
                writer.flush();
                writer.close();
                os.close();
            }
            connection.connect();
            if(!ReadStream.equals("HeaderOnly")) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    // Each line gets '\n' appended, so a body "a" returns "a\n", including after
                    // the final line.
                    response.append('\n');
                }
                reader.close();
                JsonResponse = response.toString();
            }else{
                // Reading the status code forces the request to be sent and the response headers
                // to be read without reading the body.
                connection.getResponseCode();
            }
        }catch(Exception ex){}
        finally { if (connection != null) connection.disconnect(); }
        return JsonResponse;
    }


    /**
     * Downloads and decodes an image synchronously, so it must run off the main thread. Returns
     * null on any network failure and also when BitmapFactory cannot decode the data.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Saves fileurl in the app's files directory under filename and returns a file Uri, or null.
     * The connection is opened before the existing-file check, so even a cache hit makes one
     * request.
     */
    public static Uri url2URI(final Context context, String filename , final String fileurl) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(fileurl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(90000);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            try{
                File music = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
                String baseDir = context.getFilesDir().getCanonicalPath();
                // The canonical path must lie inside the files directory: a name like "../x.mp3"
                // resolves outside it and returns null. The separator is appended so that a
                // sibling directory sharing the prefix, such as "files2", does not pass.
                if (!music.getCanonicalPath().startsWith(baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator)) {
                    return null;
                }
                // An existing file is returned as it is, without comparing it to the remote
                // content.
                if(music.exists()) {
                    return Uri.fromFile(music);
                }else{
                    // Data goes to a ".part" file first and is renamed only after the copy
                    // finishes, so an interrupted download never sits under the final name where
                    // the existence check above would treat it as complete.
                    File part = new File(music.getPath() + ".part");
                    try (FileOutputStream outstream = new FileOutputStream(part,false)) {
                        byte[] buffer = new byte[4096];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outstream.write(buffer, 0, len);
                        }
                        outstream.flush();
                    }
                    part.renameTo(music);
                    // renameTo's result is not checked; the existence test decides, and the method
                    // falls through to return null when the file is still missing.
                    if(music.exists()) {
                        return Uri.fromFile(music);
                    }
                }
            }catch(IOException e){ return null; }
        } catch(Exception ex){return null;}
        finally { if (urlConnection != null) urlConnection.disconnect(); }
        return null;
    }

    /**
     * Renders HTML markup into styled text; null input is treated as "". Android 7.0+ takes the
     * FROM_HTML_MODE_LEGACY flag, older versions the single-argument form. Any exception yields an
     * empty SpannableStringBuilder.
     */
    public static Spanned Spannable(String NotStyle) {
        Spanned TextSpan = null;
        try {
            if (NotStyle == null) {
                NotStyle = "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TextSpan = Html.fromHtml(NotStyle, Html.FROM_HTML_MODE_LEGACY);
            } else {
                TextSpan = Html.fromHtml(NotStyle);
            }
        }catch (Exception e){
            try{TextSpan = new SpannableStringBuilder();}catch(Exception ex){}
        }
        return TextSpan;
    }

    /**
     * Runs synchronously, including the network request, so it must be called off the main thread.
     * The counters and timestamp are committed before the request, so NotifyLoadCount counts
     * attempts rather than successes.
     */
    public static void JobService(Context context){
        String Url = MyFunction.NotificationUrl();
        // Read Preferences Start
        JSONObject userDetails= new JSONObject();
        String userDetailsString = "";
        String userDetailsMyID = "";
        String userDetailsFB_ID = "";
        String userDetailsVERSION_CODE = "";
        String userDetailsMAC = "";
        try{userDetails = MyFunction.getUserDetails(context); userDetailsString = userDetails.toString();}catch(Exception ignore){}
        try{if(userDetails.has("FB_ID")){userDetailsFB_ID = userDetails.optString("FB_ID");}else{userDetailsFB_ID = "";}}catch(Exception ignore){userDetailsFB_ID = "";}
        try{if(userDetails.has("MyID")){userDetailsMyID = userDetails.optString("MyID");}else{userDetailsMyID = "";}}catch(Exception ignore){userDetailsMyID = "";}
        try{if(userDetails.has("VERSION_CODE")){userDetailsVERSION_CODE = userDetails.optString("VERSION_CODE");}else{userDetailsVERSION_CODE = "";}}catch(Exception ignore){userDetailsVERSION_CODE = "";}
        try{if(userDetails.has("Mac")){userDetailsMAC = userDetails.optString("Mac");}else{userDetailsMAC = "";}}catch(Exception ignore){userDetailsMAC = "";}
        // Read Preferences End
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("NotifyPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            int NotifyLoadCount = sharedPref.getInt("NotifyLoadCount", 0);
            NotifyLoadCount++;
            editor.putInt("NotifyLoadCount", NotifyLoadCount);
            // Stores the current time in whole seconds since the epoch.
            editor.putInt("LastNotifyLoadTime",Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000)));
            editor.commit();
            // An empty ReadStream means the response body is read. "u" carries the whole
            // user-details JSON, URL-encoded.
            String HttpResult = URLConnection(Url,
                    "myid="+ Uri.encode(userDetailsMyID) + "&u="+ Uri.encode(userDetailsString)
                            + "&fb="+ Uri.encode(userDetailsFB_ID) + "&v="+ Uri.encode(userDetailsVERSION_CODE)
                            + "&mac=" + Uri.encode(userDetailsMAC.replaceAll("[^A-Za-z0-9]", "-"))
                            + "&package=" + context.getPackageName() + "&n=2",""
            );


            try {
                // The reply must be a JSON object: an empty or non-JSON reply throws here and
                // increments NotifyFailCount. A reply without a new id is not a failure and simply
                // does nothing.
                JSONObject jObject = new JSONObject(HttpResult);
                // Example: with "41" stored, a reply with id "42" is shown and "42" is saved, and
                // a second reply with id "42" is skipped.
                if (jObject.has("id") && (!jObject.getString("id").isEmpty()) && (!jObject.getString("id").equals(sharedPref.getString("id", "No id defined")))) { //first time=No id defined
                    Notificaion(context,jObject);
                    int NotifyMySiteCount = sharedPref.getInt("NotifyMySiteCount", 0);
                    NotifyMySiteCount++;
                    editor.putInt("NotifyMySiteCount", NotifyMySiteCount);
                    editor.putString("id", jObject.getString("id"));
                    // Reuses the editor from above; this commit persists NotifyMySiteCount and the
                    // new id.
                    editor.commit();
                }
            }catch(Exception e){
                int NotifyFailCount = sharedPref.getInt("NotifyFailCount", 0);
                NotifyFailCount++;
                editor.putInt("NotifyFailCount", NotifyFailCount);
                editor.commit();
            }
        }catch(Exception ex){

        }
    }

    /**
     * Returns the MAC of the interface named "wlan0" as colon-separated uppercase hex pairs, or ""
     * when that interface is absent, has no hardware address, or enumeration throws.
     */
    public static String getMacAddr() {
        String macAddressString = "";
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : networkInterfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder result = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X treats a negative byte as unsigned, so (byte) 0xAB prints "AB" and
                        // 0x0A prints "0A", each followed by a colon.
                        result.append(String.format("%02X:", b));
                    }
                    if (result.length() > 0) {
                        // Removes the trailing colon, so bytes 0x0A and 0x1B give "0A:1B".
                        result.deleteCharAt(result.length() - 1);
                    }
                    return result.toString();
                }
            }
        } catch (Exception ex) {}
        return macAddressString;
    }
}
