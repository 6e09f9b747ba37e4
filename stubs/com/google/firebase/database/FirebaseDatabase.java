// Stand-in for the Firebase Realtime Database client (not served before AndroidX): one in-memory
// tree per process. Values are kept as JSON and mapped to classes with Gson; child listeners hear
// the existing children and each new or removed one, on the main thread.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final DatabaseReference.Node root = new DatabaseReference.Node();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }
}
