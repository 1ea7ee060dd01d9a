/*
 * Stand-in for the Firebase messaging client: one instance per app, with the executor the app
 * runs token work on. The token is made on this machine and kept per install.
 */
package com.google.firebase.messaging;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    public static FirebaseMessaging instance;
    public final Executor initExecutor = Executors.newSingleThreadExecutor();
    public final Context context;

    FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance(Context app) {
        if (instance == null) instance = new FirebaseMessaging(app.getApplicationContext());
        return instance;
    }

    /** The install's token, created on first use. */
    public String blockingGetToken() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
