// Stand-in for the Firebase Realtime Database client: a path in the in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseReference {
    static final Gson GSON = new Gson();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static class Node {
        /**
         * Children keep insertion order here, while Firebase orders them by key.
         */
        final Map<String, Node> children = new LinkedHashMap<>();
        String json;
        final List<ChildEventListener> listeners = new CopyOnWriteArrayList<>();
    }

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    /**
     * No path check here, unlike Firebase, which throws for characters such as '.', '#' or '$'.
     */
    public DatabaseReference child(String childPath) {
        List<String> childParts = new ArrayList<>(path);
        childParts.addAll(split(childPath));
        return new DatabaseReference(database, childParts);
    }

    /** A child with a new unique key. */
    public DatabaseReference push() {
        return child(System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8));
    }

    private Node node(boolean create) {
        synchronized (database) {
            Node node = database.root;
            for (String part : path) {
                Node next = node.children.get(part);
                if (next == null) {
                    if (!create) {
                        return null;
                    }
                    next = new Node();
                    node.children.put(part, next);
                }
                node = next;
            }
            return node;
        }
    }

    private Node parent() {
        return new DatabaseReference(database, path.subList(0, path.size() - 1)).node(true);
    }

    /** Writes the value under this new key and tells the parent's child listeners it was added. */
    public void setValue(Object value) {
        // Always reports onChildAdded with a null previous name, to the direct parent's listeners
        // only; Firebase reports onChildChanged for an existing key and removes the child on a
        // null value.
        final Node parent = parent();
        final DataSnapshot snapshot;
        synchronized (database) {
            Node node = node(true);
            node.json = GSON.toJson(value);
            snapshot = new DataSnapshot(node.json);
        }
        for (final ChildEventListener listener : parent.listeners) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onChildAdded(snapshot, null);
                }
            });
        }
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        final Node node = node(true);
        final List<DataSnapshot> existing = new ArrayList<>();
        synchronized (database) {
            for (Map.Entry<String, Node> child : node.children.entrySet()) {
                existing.add(new DataSnapshot(child.getValue().json));
            }
            node.listeners.add(listener);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (DataSnapshot snapshot : existing) {
                    listener.onChildAdded(snapshot, null);
                }
            }
        });
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        Node node = node(false);
        if (node != null) {
            node.listeners.remove(listener);
        }
    }
}
