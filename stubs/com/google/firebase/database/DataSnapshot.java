// Stand-in for the Firebase Realtime Database (not served here): the data at a location or the
// answer to a query, its children in query order. getValue maps the JSON onto a class as the real
// mapper does, through its public setters (or public fields), nested objects and lists included;
// a value that does not fit the class raises DatabaseException.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, JsonElement> child : entries(value)) {
            children.add(new DataSnapshot(child.getValue()));
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value.isJsonNull()) {
            return null;
        }
        try {
            return valueType.cast(convert(value, valueType));
        } catch (JsonParseException | ReflectiveOperationException | ClassCastException e) {
            throw new DatabaseException("Failed to convert value " + value + " to type " + valueType.getName(), e);
        }
    }

    private static Object convert(JsonElement json, Type type) throws ReflectiveOperationException {
        if (json.isJsonNull()) {
            return null;
        }
        if (type instanceof WildcardType) {
            return convert(json, ((WildcardType) type).getUpperBounds()[0]);
        }
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (List.class.isAssignableFrom(raw)) {
            Type item = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, JsonElement> child : entries(json)) {
                list.add(convert(child.getValue(), item));
            }
            return list;
        }
        if (!json.isJsonObject() || raw == Object.class || Map.class.isAssignableFrom(raw)) {
            // With an Object or Map target, Gson reads every number as a Double, where the real
            // database gives a Long for a whole number.
            return GSON.fromJson(json, type);
        }
        Object bean = raw.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, JsonElement> property : json.getAsJsonObject().entrySet()) {
            String key = property.getKey();
            // A key with no matching setter or public field is skipped silently here, where the
            // real mapper logs a warning; annotations such as @PropertyName are not read.
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            Method method = null;
            for (Method candidate : raw.getMethods()) {
                if (candidate.getName().equals(setter) && candidate.getParameterCount() == 1) {
                    method = candidate;
                }
            }
            if (method != null) {
                method.invoke(bean, convert(property.getValue(), method.getGenericParameterTypes()[0]));
                continue;
            }
            for (Field field : raw.getFields()) {
                if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())) {
                    field.set(bean, convert(property.getValue(), field.getGenericType()));
                }
            }
        }
        return bean;
    }

    /** The child of a node by key (an array's children are keyed by index); JsonNull when absent. */
    static JsonElement child(JsonElement node, String key) {
        JsonElement child = null;
        if (node.isJsonObject()) {
            child = node.getAsJsonObject().get(key);
        } else if (node.isJsonArray() && key.matches("[0-9]{1,9}")) {
            JsonArray array = node.getAsJsonArray();
            int index = Integer.parseInt(key);
            child = index < array.size() ? array.get(index) : null;
        }
        return child == null ? JsonNull.INSTANCE : child;
    }

    /** The non-null children of a node as (key, value) pairs, in stored order. */
    static List<Map.Entry<String, JsonElement>> entries(JsonElement node) {
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>();
        if (node.isJsonObject()) {
            entries.addAll(node.getAsJsonObject().entrySet());
        } else if (node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                entries.add(new AbstractMap.SimpleEntry<>(String.valueOf(i), array.get(i)));
            }
        }
        entries.removeIf(entry -> entry.getValue().isJsonNull());
        return entries;
    }
}
