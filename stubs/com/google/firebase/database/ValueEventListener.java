// Stand-in for the Firebase Realtime Database (not served here): receives a query's answer.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
