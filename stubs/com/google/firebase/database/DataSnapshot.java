// Stand-in for the Firebase Realtime Database client: one child's key and value.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final String json;

    DataSnapshot(String key, String json) {
        this.key = key;
        this.json = json;
    }

    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> valueType) {
        return json == null ? null : DatabaseReference.GSON.fromJson(json, valueType);
    }
}
