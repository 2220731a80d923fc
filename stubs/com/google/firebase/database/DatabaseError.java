// Stand-in for the Firebase Realtime Database (not served here): the error a cancelled listener
// receives. The local tree always answers, so the stand-in never raises one.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
