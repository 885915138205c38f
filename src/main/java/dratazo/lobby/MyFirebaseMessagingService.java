/*
 * Receives Firebase push messages and turns them into a notification that reopens MainActivity.
 * handleIntent copies every extra of an incoming message into a JSON object. It stores that object
 * under "json" in sharedPrefs, where MainActivity.inviaNotifiche picks it up for the page. It then
 * posts a notification whose tap intent carries the same JSON plus a "notifica" marker. Messages
 * without a tipoNotifica key only clear the stored payload. Refreshed tokens are kept separately
 * in the "_" preferences and are read back through getSavedToken.
 */
package dratazo.lobby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvovio.skillProd.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    Notification myNotification;
    NotificationManager notificationManager;

    /**
     * Stores each refreshed token under "fb" in the "_" preferences file; getSavedToken reads the
     * same file and key.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("newToken", token);

        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", token).apply();

    }


    @Override
    public void handleIntent(Intent intent) {

        JSONObject jsonObj = new JSONObject();

        String title = "";
        String body = "";
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);


        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);

                // The title and body arrive under these keys and stay empty strings when absent.
                // Every key, these included, is also copied into jsonObj as a string.
                if(key.equals("gcm.notification.title")){

                    title = value.toString();

                }

                if(key.equals("gcm.notification.body")){

                    body = value.toString();

                }

                try {
                    jsonObj.put(key, value.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        notificationIntent.putExtra("json", jsonObj.toString());
        notificationIntent.putExtra("notifica", "notifica");


        // isNull is true both for a missing key and for a JSON null. So only messages that carry
        // tipoNotifica produce a notification, and all others also clear any pending payload.
        if(jsonObj.isNull("tipoNotifica")){

            intent.replaceExtras(new Bundle());

            Context context = getApplicationContext();

            SharedPreferences.Editor editor = context.getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
            editor.putString("json", "");
            editor.apply();


            return;
        }


        Context context = getApplicationContext();

        SharedPreferences.Editor editor = context.getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
        // apply writes in the background. MainActivity reads this key when the page reports it has
        // loaded or when a notification intent arrives.
        editor.putString("json", jsonObj.toString());
        editor.apply();



        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. Tapping the notification therefore opens MainActivity with the latest payload.
        PendingIntent pendingIntent =
                PendingIntent.getActivity
                        (getApplicationContext(), 0,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext());


        // The second setDefaults call replaces the first, leaving only sound and lights.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Hearty365")
                .setContentTitle(title)
                .setContentText(body)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .setContentInfo("Info");


        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


        // From API 26, a notification needs a channel. Creating the same channel id again keeps
        // the existing channel, so this runs for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("Your_channel_id", "Channel human readable title", importance);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("Your_channel_id"); // Channel ID

        }


        // The fixed id 3 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(3, builder.build());



    }


    /**
     * Returns "empty" when onNewToken has never stored a token.
     */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("fb", "empty");
    }


    /**
     * Left empty, because all message handling is done in handleIntent.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

}
