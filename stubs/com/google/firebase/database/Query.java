// Stand-in for the Firebase Realtime Database (not served here): a query on the local tree,
// answered like the real database. Children are ordered by the orderByChild value (missing first,
// then false, true, numbers ascending, strings, objects; ties by key, integer keys first), or by
// key when no child is named; startAt/endAt keep the children whose value lies in the range, and
// limitToFirst/limitToLast keep the first/last n. The snapshot is delivered on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public class Query {

    private final FirebaseDatabase database;
    private final String path;
    private final String orderByChild;
    private final Double startAt;
    private final Double endAt;
    private final Integer limitToFirst;
    private final Integer limitToLast;

    Query(FirebaseDatabase database, String path, String orderByChild, Double startAt, Double endAt,
          Integer limitToFirst, Integer limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limitToFirst = limitToFirst;
        this.limitToLast = limitToLast;
    }

    /**
     * Calling orderByChild, startAt or endAt again replaces the earlier value here, where the real
     * SDK throws.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path, startAt, endAt, limitToFirst, limitToLast);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderByChild, value, endAt, limitToFirst, limitToLast);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderByChild, startAt, value, limitToFirst, limitToLast);
    }

    /**
     * No check on the limit here: the real SDK throws IllegalArgumentException for a limit below 1
     * or for a second limit, while this stub keeps both limits and applies the first, then the
     * last.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, orderByChild, startAt, endAt, limit, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, startAt, endAt, limitToFirst, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot()));
    }

    private DataSnapshot snapshot() {
        JsonElement node = database.root;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                node = DataSnapshot.child(node, segment);
            }
        }
        if (!node.isJsonObject() && !node.isJsonArray()) {
            return new DataSnapshot(node);
        }
        List<Map.Entry<String, JsonElement>> children = DataSnapshot.entries(node);
        children.removeIf(child -> {
            JsonElement value = indexValue(child.getValue());
            return (startAt != null && compareToNumber(value, startAt) < 0)
                    || (endAt != null && compareToNumber(value, endAt) > 0);
        });
        children.sort((a, b) -> {
            int byValue = compareValues(indexValue(a.getValue()), indexValue(b.getValue()));
            return byValue != 0 ? byValue : compareKeys(a.getKey(), b.getKey());
        });
        if (limitToFirst != null && children.size() > limitToFirst) {
            children = children.subList(0, limitToFirst);
        }
        if (limitToLast != null && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> child : children) {
            result.add(child.getKey(), child.getValue());
        }
        return new DataSnapshot(result.size() == 0 ? JsonNull.INSTANCE : result);
    }

    /** The value a child is ordered by; with no orderByChild that is its priority, always null here. */
    private JsonElement indexValue(JsonElement child) {
        return orderByChild == null ? JsonNull.INSTANCE : DataSnapshot.child(child, orderByChild);
    }

    private static int rank(JsonElement value) {
        if (value.isJsonNull()) {
            return 0;
        }
        if (!value.isJsonPrimitive()) {
            return 4;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isBoolean() ? 1 : primitive.isNumber() ? 2 : 3;
    }

    private static int compareToNumber(JsonElement value, double number) {
        int rank = rank(value);
        return rank != 2 ? Integer.compare(rank, 2) : Double.compare(value.getAsDouble(), number);
    }

    private static int compareValues(JsonElement a, JsonElement b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 1:
                return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 2:
                return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 3:
                return a.getAsString().compareTo(b.getAsString());
            default:
                return 0;
        }
    }

    private static int compareKeys(String a, String b) {
        Integer intA = intKey(a);
        Integer intB = intKey(b);
        if (intA != null && intB != null) {
            return intA.compareTo(intB);
        }
        if (intA != null || intB != null) {
            return intA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }
}
