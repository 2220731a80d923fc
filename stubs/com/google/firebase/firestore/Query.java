// Stand-in for Cloud Firestore (not served here): get answers from the in-memory store with the
// documents of the collection, those whose field equals one of the whereIn values when one is set.
// Like Firestore SDKs of the app's time (later ones take 30), whereIn refuses more than 10 values.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private static final Gson GSON = new Gson();

    final FirebaseFirestore firestore;
    final String path;
    private final String field;
    private final List<JsonElement> values;

    Query(FirebaseFirestore firestore, String path, String field, List<JsonElement> values) {
        this.firestore = firestore;
        this.path = path;
        this.field = field;
        this.values = values;
    }

    public Query whereIn(String field, List<?> values) {
        // An empty list passes here and matches nothing, while the real SDK throws
        // IllegalArgumentException for it.
        if (values.size() > 10) {
            throw new IllegalArgumentException("whereIn takes at most 10 values, got " + values.size());
        }
        List<JsonElement> jsonValues = new ArrayList<>();
        for (Object value : values) {
            jsonValues.add(GSON.toJsonTree(value));
        }
        return new Query(firestore, path, field, jsonValues);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (JsonObject data : firestore.documents(path)) {
            if (field == null || values.contains(data.get(field))) {
                documents.add(new DocumentSnapshot(data));
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
