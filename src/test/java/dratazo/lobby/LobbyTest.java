/*
 * Robolectric tests of the lobby activity and the in-app page activity. They check the lobby URL
 * with its push token or NOTOKEN, the five JavaScript bridges and the blocking of mixed content.
 * They also check in-app and external links, tel: links that become dial intents, and a back press
 * that does not close the lobby. The static helpers lobby, web and settings are shared with the
 * other test classes.
 */
package dratazo.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralvovio.skillProd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /**
     * The expected lobby address up to the push token, which each test appends: the stub's token,
     * or NOTOKEN.
     */
    static final String LOBBY = "https://lobby-host.example/skill/lobby/lobby.php?skin=LOTTOMATICA&conc=LOTTOMATICA"
            + "&id_network=4194304&app=1&canale=app&version=15.0.0.a&touch_id=0&_push_token=";

    /** The launcher opens the lobby; the push token's answer arrives on the main looper. */
    static MainActivity lobby() {
        // setup runs create, start and resume, as a launch from the launcher would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ShadowWebView web(Activity activity) {
        // Both helpers expect a view with id webView; the lobby and the in-app page both have one.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    static WebSettings settings(Activity activity) {
        return ((WebView) activity.findViewById(R.id.webView)).getSettings();
    }

    @Test
    public void lobbyLoadsWithPushTokenAndBridges() {
        MainActivity activity = lobby();
        ShadowWebView web = web(activity);
        // The stub keeps one instance, so this reads the same token the activity received.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(LOBBY + token, web.getLastLoadedUrl());
        for (String bridge : new String[] {"Android", "AndroidExt", "AndroidAuthbio", "AndroidSaveAuth", "AndroidLobbyCaricata"}) {
            assertNotNull(bridge, web.getJavascriptInterface(bridge));
        }
        // HTTP content inside the HTTPS lobby must be refused.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings(activity).getMixedContentMode());
    }

    /**
     * Shadow that makes getInstance throw, to exercise the lobby's fallback.
     */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowFailingInstanceId {
        @Implementation
        public static FirebaseInstanceId getInstance() {
            throw new IllegalStateException("no push service");
        }
    }

    /**
     * Robolectric shadows only classes it instruments, so the stub's package must be named for
     * this shadow to apply.
     */
    @Test
    @Config(shadows = ShadowFailingInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
    public void lobbyLoadsWithoutTokenWhenTokenCallThrows() {
        // An exception from the token call still loads the lobby, with NOTOKEN in place of the
        // token.
        assertEquals(LOBBY + "NOTOKEN", web(lobby()).getLastLoadedUrl());
    }

    @Test
    public void pageInTheAppOpensAndCloses() {
        MainActivity activity = lobby();
        ((MainActivity.JsInterface) web(activity).getJavascriptInterface("Android")).apriURL("https://lobby-host.example/regole");
        // apriURL on the Android bridge must start FullscreenActivity, which the next started
        // intent shows.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());

        // Built from the very intent the lobby started, so the page gets its URL the way the app
        // passes it.
        FullscreenActivity page = Robolectric.buildActivity(FullscreenActivity.class, started).setup().get();
        assertEquals("https://lobby-host.example/regole", web(page).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings(page).getMixedContentMode());
        ((FullscreenActivity.JsInterfaceClose) web(page).getJavascriptInterface("AndroidClose")).chiudi("");
        // Idle before checking, in case the close is posted rather than done at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());

        // A second page checks that back also closes the in-app page.
        FullscreenActivity other = Robolectric.buildActivity(FullscreenActivity.class, started).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void pageOutsideOpensInAViewIntent() {
        MainActivity activity = lobby();
        ((MainActivity.JsInterfaceext) web(activity).getJavascriptInterface("AndroidExt")).apriURL("https://example.org/aiuto");
        // AndroidExt hands the URL out as an ACTION_VIEW intent instead of opening it in the app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/aiuto"), started.getData());
    }

    @Test
    public void phoneLinksDialAndBackKeepsTheLobby() {
        MainActivity activity = lobby();
        Intent page = new Intent().putExtra("id", "https://lobby-host.example/contatti");
        // Both activities must treat tel: links the same way, so one loop checks each.
        for (Activity screen : new Activity[] {activity, Robolectric.buildActivity(FullscreenActivity.class, page).setup().get()}) {
            WebView view = screen.findViewById(R.id.webView);
            // true means the WebView does not load the link; a dial intent is started instead.
            assertTrue(web(screen).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0612345678"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:0612345678"), dial.getData());
            // Ordinary URLs return false, so the WebView loads them itself and no activity starts.
            assertFalse(web(screen).getWebViewClient().shouldOverrideUrlLoading(view, "https://lobby-host.example/x"));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        // Back on the lobby does not finish it, unlike on the in-app page.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
