// Stand-in for Cloud Firestore (not served here): collections of documents held in memory for the
// life of the process. Documents are stored as JSON objects made with Gson; queries answer from
// what has been stored, in document-id order.
package com.google.firebase.firestore;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, TreeMap<String, JsonObject>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        // Like the real SDK, empty segments (a leading or trailing "/") are dropped.
        StringBuilder path = new StringBuilder();
        for (String segment : collectionPath.split("/")) {
            if (!segment.isEmpty()) {
                path.append(path.length() == 0 ? "" : "/").append(segment);
            }
        }
        // Any segment count is accepted here; the real SDK throws IllegalArgumentException for a
        // path with an even number of segments, which names a document.
        return new CollectionReference(this, path.toString());
    }

    synchronized void put(String collectionPath, String id, JsonObject data) {
        collections.computeIfAbsent(collectionPath, path -> new TreeMap<>()).put(id, data);
    }

    synchronized List<JsonObject> documents(String collectionPath) {
        TreeMap<String, JsonObject> documents = collections.get(collectionPath);
        List<JsonObject> copies = new ArrayList<>();
        if (documents != null) {
            for (JsonObject document : documents.values()) {
                copies.add(document.deepCopy());
            }
        }
        return copies;
    }
}
