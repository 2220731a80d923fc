// Stand-in for the Firebase Realtime Database (not served here): raised when data cannot be read
// or does not fit the class asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
