// Stand-in for Firebase Cloud Messaging (not served here): a topic subscription is logged and its
// task completes successfully. No messages are ever delivered.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * No name check here; the real SDK throws IllegalArgumentException on an invalid topic name.
     */
    public Task<Void> subscribeToTopic(String topic) {
        // Like the real SDK, the old "/topics/" prefix is accepted and dropped.
        String name = topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
        Log.d("FirebaseMessaging", "Subscribed to topic " + name);
        return Tasks.forResult(null);
    }
}
