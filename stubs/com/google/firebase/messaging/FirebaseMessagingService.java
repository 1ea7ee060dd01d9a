/*
 * Stand-in for the Firebase messaging service: a plain Service that receives delivered messages
 * through onMessageReceived and token changes through onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.PushMessage;

public abstract class FirebaseMessagingService extends Service {
    public abstract void onMessageReceived(PushMessage message);

    public abstract void onNewToken();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
