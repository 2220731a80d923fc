// Stand-in for Firebase Remote Config (not served here): the settings a caller hands to
// setConfigSettingsAsync. The stand-in reads a local file at every fetch, so the minimum fetch
// interval is accepted and not enforced.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        /**
         * A negative duration is accepted here; the real builder throws IllegalArgumentException.
         */
        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
