// Stand-in for Firebase Remote Config (not served here): fetchAndActivate reads the values from a
// JSON file (a flat object of key -> value) named by the system property
// "firebase.remoteconfig.file" and activates them. With the property unset or the file missing
// there are no remote values, so every getValue gives the static defaults of a missing value.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> activated = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Completes with true when values were read and activated, false when there were none. */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            activated = Collections.emptyMap();
            return Tasks.forResult(false);
        }
        Map<String, String> values = new HashMap<>();
        try (Reader reader = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // Remote Config keeps every value as a string; a nested JSON value keeps its JSON text.
                if (!value.isJsonNull()) {
                    values.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
        // The result is true on every read here, even of unchanged values, while the real SDK
        // completes with false when the fetched values were already active.
        activated = values;
        return Tasks.forResult(true);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(activated.get(key));
    }
}
