/*
 * Launches whatever activity the manifest marks as the launcher and drains the main looper. It
 * then prints the lobby URL and each bridge the WebView exposes.
 */
package dratazo.lobby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ralvovio.skillProd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start, left out of the test run: opens the app in its host, Robolectric, as the phone's launcher does. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launcher intent rather than being named, so the start follows
        // the manifest.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity lobby = Robolectric.buildActivity(main, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView web = shadowOf((WebView) lobby.findViewById(R.id.webView));
        System.out.println("lobby: " + web.getLastLoadedUrl());
        // Absent bridges are skipped, so the output lists only those registered.
        for (String bridge : new String[] {"Android", "AndroidExt", "AndroidAuthbio", "AndroidSaveAuth", "AndroidLobbyCaricata"}) {
            if (web.getJavascriptInterface(bridge) != null) {
                System.out.println("bridge: " + bridge);
            }
        }
    }
}
