// Stand-in for Cloud Firestore (not served here): one stored document; toObject maps its JSON to
// the class's fields with Gson.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class DocumentSnapshot {

    private static final Gson GSON = new Gson();

    private final JsonObject data;

    DocumentSnapshot(JsonObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> valueType) {
        // Gson fills fields directly, where the real SDK uses public setters.
        return data == null ? null : GSON.fromJson(data, valueType);
    }
}
