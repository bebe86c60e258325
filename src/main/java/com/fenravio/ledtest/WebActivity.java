/*
 * Shows the page whose URL arrives in the EXTRA_URL extra in a full-screen WebView with JavaScript
 * on, and gives page scripts a bridge object from API 17 on. The bridge reads and writes the
 * stored license key only while the current page's origin, tracked in onPageStarted, equals the
 * origin of that first URL. Its setColor call drives LED state through MainActivity.setLedState
 * and, on A133 models, also calls c() on a b_2 instance. A connectivity receiver registered in
 * onResume and removed in onPause keeps the WebView's network flag current.
 */
package com.fenravio.ledtest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import b.b.a.b_2;

import com.valnevel.signage.R;

import java.util.Locale;

public class WebActivity extends AppCompatActivity {

    /**
     * Exposed to page scripts as "AskCodySignage" from API 17 on; its methods run on a WebView
     * background thread, not the UI thread.
     */
    AppJsInterface jsInterface;
    private SharedPreferences preferences;

    /**
     * These are the origins compared by isStartOriginPage. startOrigin is set once in onCreate.
     * pageOrigin is written on the UI thread in onPageStarted and read on the bridge's thread,
     * hence volatile.
     */
    private String startOrigin = "";
    private volatile String pageOrigin = "";

    /**
     * Holds the last value passed to setColor after a leading # is added, returned as-is by
     * getColor; empty until the page sets one.
     */
    String color = "";
    boolean hasLedController = false;
    b_2 ledController = null;

    @Override
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The b_2 instance exists only on models whose name starts with A133, and every later use
        // is guarded by hasLedController.
        if (Build.MODEL.startsWith("A133")) {
            hasLedController = true;
            ledController = new b_2();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_web);

        preferences = getSharedPreferences("SharedPreferenceLicense", MODE_PRIVATE);

        Intent intent = getIntent();
        String url = intent.getStringExtra("EXTRA_URL");
        // A missing or unparseable extra leaves startOrigin empty, which makes every bridge
        // license call return empty or do nothing.
        startOrigin = originOf(url);

        WebView web = findViewById(R.id.web);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including links to other sites, stays in this WebView.
                // Returning true skips the default handling, so the page is not loaded twice.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated as each new page starts loading, so the bridge checks that page's calls
                // against its own origin rather than the previous page's.
                pageOrigin = originOf(url);
                super.onPageStarted(view, url, favicon);
            }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUserAgentString("BrightdeskSignage/1.2 (Brightdesk Signage; https://www.brightdesk.example; support@brightdesk.example)");
        jsInterface = new AppJsInterface(this);
        // Below API 17 page scripts could reach every public method of the bridge by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            web.addJavascriptInterface(jsInterface, "AskCodySignage");
        web.loadUrl(url);

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Called on every pause, matching the b() call made on every resume.
        if (hasLedController)
            ledController.a();

        // The receiver is registered in onResume, so each pause removes the registration made by
        // the matching resume.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasLedController)
            ledController.b();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    private static String originOf(String url) {
        if (url == null) return "";
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) return "";
        // Scheme and host are lowercased and the port is appended as Uri reports it, which is -1
        // when the URL gives none. An explicit default port and an omitted one therefore give
        // different strings, and a URL without scheme or host yields an empty string.
        return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + uri.getPort();
    }

    private boolean isStartOriginPage() {
        // The empty check keeps an unknown start origin from matching a page whose origin also
        // came out empty.
        return !startOrigin.isEmpty() && startOrigin.equals(pageOrigin);
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) return false;
        // A network that is still connecting counts as available.
        return info.isConnectedOrConnecting();
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WebView web = findViewById(R.id.web);
            // Runs on each connectivity broadcast; setNetworkAvailable updates what page scripts
            // see as navigator.onLine.
            web.setNetworkAvailable(isNetworkAvailable(context));
        }
    };

    public class AppJsInterface {

        AppJsInterface(Context ctx) {
            // The context is not used
        }

        @JavascriptInterface
        public String getLicenseKey() {
            // Only pages on the start origin read the stored key; other pages get an empty string,
            // the same as when none is stored.
            if (preferences != null && isStartOriginPage())
                return preferences.getString("PreferenceLicense", "");

            return "";
        }

        @JavascriptInterface
        public void setLicenseKey(String key) {
            if (preferences != null && isStartOriginPage()) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                // Overwrites the key saved by LicenseActivity but leaves the stored endpoint, so
                // the next launch still skips the license form.
                preferencesEditor.putString("PreferenceLicense", key);
                preferencesEditor.commit();
            }
        }


        @JavascriptInterface
        public void setColor(String sColor) {

            if (sColor != null) {
                int c = 0;

                // Example: 00FF00 becomes #00FF00, which parses to Color.GREEN and takes the first
                // branch, and #FF0000 takes the second. Any other colour, including other greens,
                // takes the last branch and passes WHITE to c().
                if (!sColor.startsWith("#")) sColor = "#"+sColor;

                color = sColor;

                if ((c = Color.parseColor(sColor)) == Color.GREEN) {

                    // Green calls setLedState with (1,1) then (0,1), red with (0,0) then (1,0),
                    // and any other colour with (0,0) then (1,1).
                    MainActivity.setLedState(1,1);
                    MainActivity.setLedState(0,1);

                    if (hasLedController) ledController.c(Color.GREEN);

                } else
                if (c == Color.RED) {

                    MainActivity.setLedState(0,0);
                    MainActivity.setLedState(1,0);

                    if (hasLedController) ledController.c(Color.RED);

                } else {

                    MainActivity.setLedState(0,0);
                    MainActivity.setLedState(1,1);

                    if (hasLedController) ledController.c(Color.WHITE);

                }
            }
        }

        @JavascriptInterface
        public String getColor() {
            return color;
        }
    }

}
