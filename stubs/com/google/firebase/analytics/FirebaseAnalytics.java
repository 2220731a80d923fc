// Stand-in for Firebase Analytics (not served here): logEvent writes each event and its
// parameters to the log (tag "FirebaseAnalytics") instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Logging event: name=" + name + ", params=" + params);
    }

    /**
     * Only SELECT_CONTENT is defined here, while the real Event class holds many more event names.
     */
    public static class Event {
        public static final String SELECT_CONTENT = "select_content";

        protected Event() {
        }
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";

        protected Param() {
        }
    }
}
