// Stand-in for Firebase Cloud Messaging, Google's push service, which can't be reached here.
// It keeps one random token for the process, logs each subscribed topic and the token,
// and answers through the real play-services Tasks.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i(TAG, "subscribed to topic " + topic);
        return Tasks.forResult(null);
    }

    public Task<String> getToken() {
        Log.i(TAG, "token " + token);
        return Tasks.forResult(token);
    }
}
