// Stand-in for Firebase Instance ID: a token made once per install and kept in the app's
// preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    static Context context;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // Returns null until the service stub sets context; Firebase takes its context from the
        // app.
        if (token == null && context != null) {
            SharedPreferences pref = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            token = pref.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                pref.edit().putString("token", token).commit();
            }
        }
        return token;
    }
}
