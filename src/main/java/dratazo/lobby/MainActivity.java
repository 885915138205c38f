/*
 * Hosts the lobby web page in a WebView and bridges it to native features. onCreate configures the
 * WebView and registers five JavaScript interfaces. It then loads the lobby address once a
 * Firebase instance token is available, appending the token as _push_token. The page calls back
 * through these interfaces to open links in FullscreenActivity or an external app, save encrypted
 * credentials, start fingerprint login, and report that it has loaded. That last signal hands the
 * page any push data that MyFirebaseMessagingService stored under "json" in sharedPrefs.
 * accessoEffettuato and disattivaTouchId are public entry points that share the static alertDialog
 * and the possoTouc flag.
 */
package dratazo.lobby;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ralvovio.skillProd.R;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    Context mContext;

    /**
     * A value of 1 allows the fingerprint prompt. disattivaTouchId sets it to 0, after which
     * authbio returns early for the rest of this activity instance.
     */
    int possoTouc = 1;

    /**
     * Static, so it outlives the activity instance. accessoEffettuato and disattivaTouchId dismiss
     * whichever dialog authbio last showed.
     */
    private static android.app.AlertDialog alertDialog;



    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Created with this activity during field initialisation, before onCreate runs.
     */
    FingerprintHandler helper = new FingerprintHandler(this);

    Button go;
    EditText url;


    /**
     * Stays "NOTOKEN" unless the Firebase success callback replaces it. The fallback URL in the
     * catch block of onCreate uses whatever value is held here.
     */
    String token = "NOTOKEN";
    /**
     * Base address for the lobby URL. onCreate assigns it twice, and the second value is the one
     * used when building the URL.
     */
    String suffisso = "https://stage.lobby-host.example";



    WebView webView;

    /**
     * Registered as "Android". Opens the given address inside FullscreenActivity, passing it as
     * the "id" extra that activity reads.
     */
    public class JsInterface {
        @JavascriptInterface
        public void apriURL(String url) {
            Log.d("AndroidINT", "apriURL" + url);

            Intent intent = new Intent(getApplicationContext(), FullscreenActivity.class);
            intent.putExtra("id", url);

            startActivity(intent);

        }
    }

    /**
     * Registered as "AndroidExt". Hands the address to whichever app handles ACTION_VIEW for it,
     * such as a browser.
     */
    public class JsInterfaceext {
        @JavascriptInterface
        public void apriURL(String url) {
            Log.d("AndroidExt", "apriURL" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }


    /**
     * Registered as "AndroidAuthbio". Returns without prompting when saveauth never stored
     * credentials or when possoTouc is no longer 1. Otherwise it shows a non-cancelable prompt on
     * the UI thread and starts fingerprint listening through azionaTouch.
     */
    public class JsInterfaceAutBio {
        @JavascriptInterface
        public void authbio() {


            Log.d("----->BIO" ,  "-----------bio");


            SharedPreferences sharedPreferencessalvato = getSharedPreferences("myPrefs", MODE_PRIVATE);

            // These are the encrypted strings written by saveauth; "empty" marks a key that was
            // never written.
            String username = sharedPreferencessalvato.getString("usernameSalvato", "empty");
            String password = sharedPreferencessalvato.getString("passwordSalvato", "empty");

            Log.d("USER",  username);

            if (username == "empty" || password == "empty"){
                return;
            }

            if(possoTouc != 1){
                return;
            }




            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The dialog is skipped if the activity is finishing, but azionaTouch still
                    // runs.
                    if (!isFinishing()) {
                        alertDialog = new android.app.AlertDialog.Builder(MainActivity.this)
                                .setTitle("Touch ID")
                                .setMessage("Appoggia il dito sul tasto home per accedere ")
                                .setCancelable(false)
                                .setIcon(R.drawable.fingerprint)
                                .setPositiveButton("Accedi con password", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                        // The password button asks helper to stop listening. The
                                        // dialog closes on its own, because an AlertDialog button
                                        // dismisses it.
                                        helper.interrompi();

                                    }
                                }).show();
                    }


                    azionaTouch();

                }
            });

        }
    }


    /**
     * Registered as "AndroidSaveAuth". Encrypts both values and stores them with commit, so they
     * are written before the call returns. It then tells the page to continue to urlRedirect. If
     * encryption fails, an empty string is what gets stored.
     */
    public class JsInterfaceSaveTouch {
        @JavascriptInterface
        public void saveauth(String userdalp,  String passdalp,  final String urlRedirect) {

            Log.d("--CHIAMATO SAVE----" ,  "SAAAAAV");


            Log.d("--USER",  userdalp);

            SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();


            String usernnameEncrypted = encryption(userdalp);
            String passwordEncrypt = encryption(passdalp);


            editor.putString("usernameSalvato", usernnameEncrypted);
            editor.putString("passwordSalvato", passwordEncrypt);
            editor.commit(); // Storing string


            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // the value is quoted so it stays a plain JavaScript string
                    webView.loadUrl("javascript:GOL.login.esegui_redirect_dopo_registrazione_touchid("+JSONObject.quote(urlRedirect)+")");

                }
            });

        }
    }


    /**
     * Registered as "AndroidLobbyCaricata". This is the page's signal that it is ready, and the
     * point at which pending push data is delivered to it.
     */
    public class JsInterfaceLobbyCaricata
    {
        @JavascriptInterface
        public void lobbyCaricata()
        {

            Log.v("lobby caricata", "COMNADNO LOBBY");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    inviaNotifiche();

                }
            });

        }
    }




    /**
     * Public callback for a successful fingerprint login. It closes the prompt, then on the UI
     * thread decrypts the saved credentials and passes them to the page's login form.
     */
    public void accessoEffettuato(){

        Log.d("ACCEESO OOOKJ" ,  "ACCESSO OK");


        if (alertDialog != null && alertDialog.isShowing()) {
            if ( alertDialog != null)
                alertDialog.dismiss();
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                SharedPreferences sharedPreferencessalvato = getSharedPreferences("myPrefs", MODE_PRIVATE);

                String usernameEnc = sharedPreferencessalvato.getString("usernameSalvato", "empty");
                String passwordEnc = sharedPreferencessalvato.getString("passwordSalvato", "empty");


                String username = decryption(usernameEnc);
                String password = decryption(passwordEnc);


                Log.d("USER",  username);


                // the values are quoted so they stay plain JavaScript strings
                webView.loadUrl("javascript:GOL.login.compila_dati_da_app("+JSONObject.quote(username)+","+JSONObject.quote(password)+")");

            }
        });


    }

    /**
     * Wraps AESHelper.encrypt with a fixed key. Any exception is printed and an empty string is
     * returned, so callers never see an exception but may store an empty value.
     */
    public String encryption(String mess){

        String risultato = "";

        try {
            risultato = AESHelper.encrypt("AES_KEY_PLACEHOLDER",mess);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return  risultato;
    }


    /**
     * Mirrors encryption with the same key. A failed decrypt also returns an empty string, which
     * the page then receives as the credential.
     */
    public String decryption(String mess){

        String risultato = "";

        try {
            risultato = AESHelper.decrypt("AES_KEY_PLACEHOLDER",mess);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return  risultato;
    }



    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);


        //Make sure no date is prefilled in forms. It would be bad if test date appears in other peoples forms;-)
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });


        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // All interfaces are registered before any page loads, so they are available to the first
        // lobby page.
        webView.addJavascriptInterface(new JsInterfaceext(), "AndroidExt");

        webView.addJavascriptInterface(new JsInterface(), "Android");
        webView.addJavascriptInterface(new JsInterfaceAutBio(), "AndroidAuthbio");
        webView.addJavascriptInterface(new JsInterfaceSaveTouch(), "AndroidSaveAuth");
        webView.addJavascriptInterface(new JsInterfaceLobbyCaricata(), "AndroidLobbyCaricata");


        // From API 21, this WebView accepts third-party cookies; older levels only turn on cookies
        // globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }else{
            CookieManager.getInstance().setAcceptCookie(true);

        }



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } else {
            try {
                Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
                if (m == null) {
                    Log.e("WebSettings", "Error getting setMixedContentMode method");
                } else {
                    m.invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
                }
            } catch (Exception ex) {
                Log.e("WebSettings", "Error calling setMixedContentMode: " + ex.getMessage(), ex);
            }
        }


        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setInitialScale(1);



        webView.setWebChromeClient(new WebChromeClient());





        suffisso = "https://stage.lobby-host.example";

        suffisso = "https://lobby-host.example";




        // The lobby loads only when the success listener runs with a token. The catch covers only
        // exceptions thrown while registering the listener; in that case the page loads with the
        // token "NOTOKEN".
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {

                            token = instanceIdResult.getToken();
                            Log.i("token**" , token);

                            // Example: with token abc, the address ends in &_push_token=abc, after
                            // the fixed query parameters.
                            String url = suffisso+"/skill/lobby/lobby.php?skin=LOTTOMATICA&conc=LOTTOMATICA&id_network=4194304&app=1&canale=app&version=15.0.0.a&touch_id=0&_push_token="+ token;

                            Log.v("ssss", url);

                            webView.loadUrl(url);

                            getIntent().getExtras();

                        }
                    });
        }catch (Exception ex){

            Log.e("TOKEN", "ERR");

            String url = suffisso+"/skill/lobby/lobby.php?skin=LOTTOMATICA&conc=LOTTOMATICA&id_network=4194304&app=1&canale=app&version=15.0.0.a&touch_id=0&_push_token="+ token;

            Log.v("ssss", url);

            webView.loadUrl(url);

            getIntent().getExtras();

        }




    }


    /**
     * Back presses are swallowed completely, so the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {


        return;




    }


    /**
     * Runs when the activity is already open and receives a new intent, as from a tapped
     * notification. A "notifica" key makes it hand the stored push data to the page at once. Every
     * key is logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extra = intent.getExtras();
        if (extra != null) {
            Log.d("YourActivity", "GLI EXTRA SONO PIENI");
        }

        if (extra != null) {


            for (String key : extra.keySet()) {


                if(key.equals("notifica")) {

                    Log.e("da on new Intent", "HO UN MESSAGGIO");

                    inviaNotifiche();

                }

                if(key.equals("json")) {

                    Log.e("JSON???", extra.get(key).toString() );

                }


                Log.e("da on new Intent", key + " : " + (extra.get(key) != null ? extra.get(key) : "NULL"));


            }
            // The extras are cleared after the loop, so the bundle is not changed while its keys
            // are being iterated.
            intent.replaceExtras(new Bundle());
        }
        super.onNewIntent(intent);
    }


    /**
     * Only logs the extras of the intent that started the activity and then empties them. Unlike
     * onNewIntent, it does not call inviaNotifiche; delivery instead waits for lobbyCaricata.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.v("ONRESUME", "RESUME" );

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();




        if (extra != null) {
            Log.d("ONRESUME" , "GLI EXTRA SONO PIENI");

            if (extra != null) {
                for (String key : extra.keySet()) {


                    if(key.equals("notifica")) {

                        Log.e("da on new Intent", "HO UN MESSAGGIO");

                    }

                    if(key.equals("json")) {


                        Log.e("JSON???", extra.get(key).toString() );

                    }


                    Log.e("da on new Intent",key + " : " + (extra.get(key) != null ? extra.get(key) : "NULL"));
                }
            }
            intent.replaceExtras(new Bundle());

        }

    }


    /**
     * Computes the diagonal in inches from pixels divided by density on each axis. Example:
     * 1200x1920 px at 240 dpi on both axes gives 5 by 8 inches, and sqrt(25+64) is about 9.43, so
     * with the cutoff at 7 it counts as a tablet.
     */
    private boolean checkIsTablet() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenSizeInches = Math.sqrt(x+y);


        Log.v("DIMENSIONI SCHERMO--->" ,  String.valueOf(screenSizeInches));




        boolean isMaybeTablet = false;

        if(screenSizeInches >= 7) {
            isMaybeTablet = true;
        }


        return isMaybeTablet;
    }







    /**
     * Reads the push payload that MyFirebaseMessagingService left under "json" in sharedPrefs and
     * passes it to the page. It then clears the payload so each one is delivered once. A missing
     * key or an empty value means nothing is pending.
     */
    public  void inviaNotifiche(){



        Log.v("pre send", "inviaNotifiche");



        SharedPreferences sharedPref = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        if(! sharedPref.contains("json") ){
            Log.v("pre send", "non contiene sharedpref");
            return;
        }


        String value = sharedPref.getString("json", "");

        if(value == null || value.isEmpty()){
            Log.v("pre send", "valore nullo nessuna notifica");
            return;
        }

        Log.v("pre send", value);

        // The value is inserted unquoted as a JavaScript object literal, so it must be the JSON
        // object text stored by the messaging service.
        webView.loadUrl("javascript:GOL.notifiche_push.gestisci_notifica_push("+value+")");

        svuotaNotifiche();

    }





    /**
     * Writes an empty string instead of removing the key, so later calls find the key still
     * present and stop at the isEmpty test.
     */
    public void svuotaNotifiche() {

        Context context = getApplicationContext();

        SharedPreferences.Editor editor = context.getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit();
        editor.putString("json", "");
        editor.apply();


    }




    /**
     * Public hook that closes any fingerprint prompt and sets possoTouc to 0, so authbio stops
     * prompting until a new activity instance is created.
     */
    public void disattivaTouchId() {

        if (alertDialog != null && alertDialog.isShowing()) {
            if ( alertDialog != null)
                alertDialog.dismiss();
        }

        possoTouc = 0;

    }



    /**
     * Only API 23 and above use FingerprintManager here. Listening starts whenever the device has
     * a secure lock screen. cryptoObject has no assignment in this class, so helper receives null.
     */
    protected void azionaTouch(){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            fingerprintManager.isHardwareDetected();
            ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
            fingerprintManager.hasEnrolledFingerprints();

            if (keyguardManager.isKeyguardSecure()) {
                helper.startAuth(fingerprintManager, cryptoObject);
            }


        }






    }



}
