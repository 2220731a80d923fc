// Stand-in for the Firebase Realtime Database (not served here): holds a JSON tree loaded from the
// file named by the system property "firebase.database.file" (an empty tree when the property is
// unset or the file is missing). getInstance reloads the tree when the property has changed.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

public class FirebaseDatabase {

    private static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private final String file;
    final JsonElement root;

    private FirebaseDatabase(String file, JsonElement root) {
        this.file = file;
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        String file = System.getProperty(FILE_PROPERTY);
        if (instance == null || !Objects.equals(instance.file, file)) {
            instance = new FirebaseDatabase(file, load(file));
        }
        return instance;
    }

    /**
     * The path is not checked here; the real SDK throws DatabaseException for a path containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private static JsonElement load(String path) {
        if (path == null || !new File(path).isFile()) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new DatabaseException("Could not read " + path, e);
        }
    }
}
