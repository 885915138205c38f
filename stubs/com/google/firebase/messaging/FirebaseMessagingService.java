// Stand-in for Firebase's messaging service, whose push server and the phone's Google Play services
// can't be had here: only the members the app calls. The push service delivers a message by starting
// this service with the message's extras; the start command hands the intent to handleIntent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        // The intent is ignored and the message is empty; Firebase builds the message from the
        // intent's extras.
        onMessageReceived(new RemoteMessage());
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
