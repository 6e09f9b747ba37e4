// Stand-in for the Firebase Realtime Database client: one child's value.
package com.google.firebase.database;

public class DataSnapshot {
    private final String json;

    DataSnapshot(String json) {
        this.json = json;
    }

    public <T> T getValue(Class<T> valueType) {
        return json == null ? null : DatabaseReference.GSON.fromJson(json, valueType);
    }
}
