/*
 * Stand-in for the Firebase messaging service: a plain Service that receives delivered messages
 * through c and token changes through d.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.PushMessage;

public abstract class FirebaseMessagingService extends Service {
    public abstract void c(PushMessage message);

    public abstract void d();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
