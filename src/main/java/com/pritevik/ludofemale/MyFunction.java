/*
 * Keeps device identity in the "DefaultPrefs" preferences and hands it out. FirebaseToken saves a
 * token under FB_ID. getUserDetails reads it back along with MyID, then adds the app's version
 * code and the value from JobFunction.getMacAddr, all as JSON strings. NotificationUrl names the
 * server the polling job talks to. FB_ID and MyID come back as empty strings until something has
 * stored them.
 */
package com.pritevik.ludofemale;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class MyFunction {

    public static void FirebaseToken(Context context, String token) {
        SharedPreferences sharedPref = context.getSharedPreferences("DefaultPrefs", Context.MODE_PRIVATE);
        // commit blocks until the value is written, and its boolean result is ignored.
        sharedPref.edit().putString("FB_ID", token).commit();
    }

    public static JSONObject getUserDetails(Context context) throws Exception {
        SharedPreferences sharedPref = context.getSharedPreferences("DefaultPrefs", Context.MODE_PRIVATE);
        JSONObject userDetails = new JSONObject();
        userDetails.put("MyID", sharedPref.getString("MyID", ""));
        userDetails.put("FB_ID", sharedPref.getString("FB_ID", ""));
        // getPackageInfo throws NameNotFoundException when the package can't be found, which is
        // why the method declares Exception. The version code is stored as a string, for example
        // "3" rather than 3.
        userDetails.put("VERSION_CODE", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
        userDetails.put("Mac", JobFunction.getMacAddr());
        return userDetails;
    }

    /**
     * The property is read on every call, so a test can point it at a local server before the job
     * runs and clear it afterwards.
     */
    public static String NotificationUrl() {
        // The notification server: -DNotificationUrl=... points runs and tests at this machine
        return System.getProperty("NotificationUrl", "http://localhost:8080/");
    }
}
