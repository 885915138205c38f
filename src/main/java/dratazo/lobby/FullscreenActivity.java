/*
 * Shows one page, whose address arrives in the launching intent's "id" extra, in a full-screen
 * WebView and lets that page close the screen. onCreate starts the load and then configures the
 * WebView. The page can call AndroidClose.chiudi, which moves to the UI thread and calls indietro.
 * The back key calls indietro too, so both paths end in the default Activity back behaviour, which
 * finishes this screen.
 */
package dratazo.lobby;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvovio.skillProd.R;

import java.lang.reflect.Method;

public class FullscreenActivity  extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        // The launching intent must carry extras with a String under "id". With no extras, b is
        // null and this line throws; a non-String value fails the cast.
        final String s = (String) b.get("id");


        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Loading starts here with JavaScript and images already enabled, and the remaining
        // settings below are applied after this call returns.
        webView.loadUrl(s);

        //Make sure no date is prefilled in forms. It would be bad if test date appears in other peoples forms;-)
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A tel: link opens the dialer with the number filled in, and returning true stops
                // the WebView from loading it. Every other URL returns false and loads in place.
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
        // Exposed to page JavaScript as AndroidClose; its chiudi method is the page's way to close
        // this screen.
        webView.addJavascriptInterface(new JsInterfaceClose(), "AndroidClose");




        // From API 23, mixed HTTP content on HTTPS pages is blocked. Below that, the setter is
        // looked up by reflection to request compatibility mode, and any failure is only logged.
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
        // Together with overview mode and the wide viewport, an initial scale of 1 makes the page
        // start zoomed out to fit the screen width.
        webView.setInitialScale(1);



        webView.setWebChromeClient(new WebChromeClient());


    }


    public class JsInterfaceClose
    {
        /**
         * JavaScript calls arrive on a background thread, so the work is posted to the UI thread
         * before it touches the activity. The url argument is not used.
         */
        @JavascriptInterface
        public void chiudi(String url)
        {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    indietro();

                }
            });

        }
    }


    @Override
    public void onBackPressed() {
        indietro();

    }


    /**
     * Goes through the Activity default back handling, which finishes this screen; both
     * onBackPressed and chiudi end here.
     */
    public void indietro(){

        FullscreenActivity.super.onBackPressed();

    }




}
