// Stand-in for Cloud Firestore (not served here): set stores the object, turned into a JSON
// object with Gson, under this document's id, replacing what was there.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

public class DocumentReference {

    private static final Gson GSON = new Gson();

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public Task<Void> set(Object data) {
        // Gson writes all fields, private ones too, where the real SDK writes public getters and
        // fields.
        firestore.put(collectionPath, id, GSON.toJsonTree(data).getAsJsonObject());
        return Tasks.forResult(null);
    }
}
