// Stand-in for Firebase Remote Config (not served here): one activated value, or the static
// default of a missing one (asLong 0, asBoolean false, asString ""). Conversions follow the real
// SDK, including its IllegalArgumentException for a value that is not a long or a boolean.
package com.google.firebase.remoteconfig;

import java.util.regex.Pattern;

public final class FirebaseRemoteConfigValue {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    /** Null for a key with no remote value. */
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public long asLong() {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
        }
    }

    public boolean asBoolean() {
        if (value == null) {
            return false;
        }
        if (TRUE.matcher(value).matches()) {
            return true;
        }
        if (FALSE.matcher(value).matches()) {
            return false;
        }
        throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
    }

    public String asString() {
        return value == null ? "" : value;
    }
}
