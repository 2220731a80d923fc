// Stand-in for Cloud Firestore (not served here): a collection of the in-memory store.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, null);
    }

    public DocumentReference document(String documentPath) {
        // A documentPath with '/' stays one id here; the real SDK reads it as a nested path.
        return new DocumentReference(firestore, path, documentPath);
    }
}
