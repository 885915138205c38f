/*
 * Robolectric tests of push messages. A message with tipoNotifica is stored as JSON in sharedPrefs
 * and shown as notification 3, whose tap reopens MainActivity with that JSON. A message without
 * one empties the stored JSON and posts nothing. The lobby passes the stored JSON to the page's
 * gestisci_notifica_push, either when its bridge reports the page loaded or when a tap arrives as
 * a new intent, and then clears it.
 */
package dratazo.lobby;

import static dratazo.lobby.LobbyTest.LOBBY;
import static dratazo.lobby.LobbyTest.lobby;
import static dratazo.lobby.LobbyTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences the messaging service writes to; the tests read them and seed them directly.
     */
    SharedPreferences kept = context.getSharedPreferences("sharedPrefs", 0);
    ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));

    /** The push service delivers a message by starting the app's messaging service with its extras. */
    static void deliver(Intent message) {
        // create first and then a start command, the order in which a started service is set up
        // and then given its intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    /**
     * Extras shaped like a notification message: tipoNotifica plus a title and a body under the
     * gcm.notification keys.
     */
    static Intent message() {
        return new Intent().putExtra("tipoNotifica", "bonus")
                .putExtra("gcm.notification.title", "Nuovo bonus")
                .putExtra("gcm.notification.body", "Vieni a giocare");
    }

    @Test
    public void messageWithTypeIsKeptAndNotified() throws Exception {
        deliver(message());
        // The stored JSON holds the extras by their names, gcm keys included.
        JSONObject json = new JSONObject(kept.getString("json", ""));
        assertEquals("bonus", json.getString("tipoNotifica"));
        assertEquals("Vieni a giocare", json.getString("gcm.notification.body"));

        // The notification is posted under id 3.
        Notification notification = notifications.getNotification(3);
        assertEquals("Nuovo bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vieni a giocare", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent targets MainActivity and carries the same JSON plus a notifica marker.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(json.toString(), tap.getStringExtra("json"));
        assertEquals("notifica", tap.getStringExtra("notifica"));
        // An immutable PendingIntent cannot have its intent filled in by whoever fires it.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void messageWithoutTypeEmptiesTheKeptJson() {
        // Seeds an old message so the test can show that it gets cleared.
        kept.edit().putString("json", "{\"tipoNotifica\":\"vecchia\"}").commit();
        deliver(new Intent().putExtra("gcm.notification.title", "Nuovo bonus"));
        // It is cleared to the empty string rather than removed, since a removed key would read as
        // the null default.
        assertEquals("", kept.getString("json", null));
        assertEquals(0, notifications.size());
    }

    @Test
    public void lobbyLoadedGetsTheKeptJsonOnce() {
        MainActivity activity = lobby();
        MainActivity.JsInterfaceLobbyCaricata bridge =
                (MainActivity.JsInterfaceLobbyCaricata) web(activity).getJavascriptInterface("AndroidLobbyCaricata");
        // With nothing stored, the bridge loads nothing, and the lobby URL stays the last one
        // loaded.
        bridge.lobbyCaricata();
        assertTrue(web(activity).getLastLoadedUrl().startsWith(LOBBY));

        deliver(message());
        String json = kept.getString("json", "");
        // With a message stored, the bridge hands it to the page and clears it, so a later call
        // does not repeat it.
        bridge.lobbyCaricata();
        assertEquals("javascript:GOL.notifiche_push.gestisci_notifica_push(" + json + ")", web(activity).getLastLoadedUrl());
        assertEquals("", kept.getString("json", null));
    }

    @Test
    public void notificationTapHandsTheJsonToTheRunningLobby() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        deliver(message());
        String json = kept.getString("json", "");
        // The tap reaches the running lobby as a new intent, which passes the JSON to the page and
        // clears it.
        controller.newIntent(shadowOf(notifications.getNotification(3).contentIntent).getSavedIntent());
        assertEquals("javascript:GOL.notifiche_push.gestisci_notifica_push(" + json + ")", web(controller.get()).getLastLoadedUrl());
        assertEquals("", kept.getString("json", null));
    }

    @Test
    public void newTokenIsKept() {
        // Before any token arrives, the saved token reads as the literal "empty".
        assertEquals("empty", MyFirebaseMessagingService.getSavedToken(context));
        // onNewToken stores the token where getSavedToken reads it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-nuovo");
        assertEquals("token-nuovo", MyFirebaseMessagingService.getSavedToken(context));
    }
}
