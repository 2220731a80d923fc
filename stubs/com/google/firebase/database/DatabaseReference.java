// Stand-in for the Firebase Realtime Database (not served here): a location in the local tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null, null, null);
    }
}
