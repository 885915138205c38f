/*
 * Robolectric tests of the saved login and the fingerprint login. The saveauth bridge stores
 * encrypted credentials, and the authbio bridge opens a Touch ID dialog only when a login is
 * saved. A matching finger fills the saved credentials into the page, and the dialog's positive
 * button turns fingerprint login off. Shared helpers build a lobby with a saved login and call
 * authbio off the main thread, then drain the main looper.
 */
package dratazo.lobby;

import static dratazo.lobby.LobbyTest.lobby;
import static dratazo.lobby.LobbyTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the same FingerprintManager the app gets, so the reader set up here
     * and authenticationSucceeds reach the app's callback.
     */
    ShadowFingerprintManager fingerprintReader = Shadow.extract(context.getSystemService(FingerprintManager.class));

    /** A phone with a fingerprint reader, an enrolled finger and a secure keyguard. */
    @Before
    public void fingerprintReader() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprintReader.setIsHardwareDetected(true);
        fingerprintReader.setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /** The page's JavaScript reads "\\/home" as "/home". */
    static final String REDIRECT = "javascript:GOL.login.esegui_redirect_dopo_registrazione_touchid(\"\\/home\")";

    static MainActivity lobbyWithSavedLogin() {
        // Saves ann/pw1 with /home as the redirect; this is the fixture for every test that needs
        // a saved login.
        MainActivity activity = lobby();
        ((MainActivity.JsInterfaceSaveTouch) web(activity).getJavascriptInterface("AndroidSaveAuth")).saveauth("ann", "pw1", "/home");
        return activity;
    }

    /** The page calls a bridge on the WebView's own thread, not on the main one. */
    static void authbio(MainActivity activity) throws Exception {
        Thread page = new Thread(((MainActivity.JsInterfaceAutBio) web(activity).getJavascriptInterface("AndroidAuthbio"))::authbio);
        page.start();
        // join comes before idling, so everything the bridge posted is already queued when the
        // main looper is drained.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveauthKeepsLoginEncryptedAndRedirects() {
        MainActivity activity = lobbyWithSavedLogin();
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", 0);
        String user = prefs.getString("usernameSalvato", null);
        String pass = prefs.getString("passwordSalvato", null);
        // The stored values differ from the plain text yet decrypt back to it.
        assertNotEquals("ann", user);
        assertNotEquals("pw1", pass);
        assertEquals("ann", activity.decryption(user));
        assertEquals("pw1", activity.decryption(pass));
        assertEquals(REDIRECT, web(activity).getLastLoadedUrl());
    }

    @Test
    public void decryptionOfWhatEncryptionDidNotWriteIsEmpty() {
        MainActivity activity = lobby();
        String saved = activity.encryption("ann");
        // Text that is not valid stored ciphertext, such as "empty", decrypts to the empty string
        // instead of throwing.
        assertEquals("", activity.decryption("empty"));
        // Replacing the last four Base64 characters changes the final bytes of a real saved value,
        // which must then decrypt to empty as well.
        assertEquals("", activity.decryption(saved.substring(0, saved.length() - 4) + "AAAA"));
    }

    @Test
    public void matchingFingerFillsInTheSavedLogin() throws Exception {
        MainActivity activity = lobbyWithSavedLogin();
        authbio(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Touch ID", shadowOf(dialog).getTitle().toString());

        // Simulates a matching finger; the dialog must close and the credentials be passed to the
        // page's compila_dati_da_app.
        fingerprintReader.authenticationSucceeds();
        assertFalse(dialog.isShowing());
        assertEquals("javascript:GOL.login.compila_dati_da_app(\"ann\",\"pw1\")", web(activity).getLastLoadedUrl());
    }

    @Test
    public void noSavedLoginShowsNothing() throws Exception {
        // Without saveauth there is nothing to fill in, so no dialog appears at all.
        authbio(lobby());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void passwordButtonTurnsTouchLoginOff() throws Exception {
        MainActivity activity = lobbyWithSavedLogin();
        authbio(activity);
        // Idling runs the button's work; reset then clears the record of dialogs, so the second
        // check sees only dialogs shown after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();

        authbio(activity);
        // A second authbio shows nothing, so the choice stays in effect in the running activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
