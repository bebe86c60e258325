/*
 * Shows the URL passed in EXTRA_URL in a full-screen web view and exposes a JavaScript bridge to
 * its pages. The license and color bridge methods act only while the current page's origin equals
 * the starting URL's origin. The page origin is updated at each page start, so navigating to
 * another site disables them. Color calls become byte commands sent over a TCP socket to a local
 * service, and license calls use the preferences LicenseActivity writes. A "404 Not Found" title
 * ends the activity with RESULT_CANCELED, and connectivity changes reach the web view while the
 * activity is resumed.
 */
package com.valnevel.signage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

public class WebActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    /**
     * Origin of the starting URL, set once in onCreate.
     */
    private String allowedOrigin;

    /**
     * Written on the UI thread in onPageStarted and read by bridge methods, which WebView calls on
     * a separate thread.
     */
    private volatile String pageOrigin;

    JsBridge bridge;

    private static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase() + "://" + uri.getAuthority().toLowerCase();
    }

    private boolean isAllowedPage() {
        // A null allowedOrigin, from an unparsable start URL, makes every check fail.
        return allowedOrigin != null && allowedOrigin.equals(pageOrigin);
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only runs while the activity is
     * resumed.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WebView webview = findViewById(R.id.web);
            webview.setNetworkAvailable(isNetworkAvailable(context));
        }
    };

    // Sends a command to the device service on port 5000 and returns its reply; retries on the local host address when loopback refuses.
    private byte[] sendCommand(byte[] command, boolean local) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket((local ? InetAddress.getLoopbackAddress() : InetAddress.getLocalHost()), 5000);
            InputStream inputSteam = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            // One read takes at most 32 bytes, so a longer reply is cut to its first chunk.
            byte[] buffer = new byte[32];
            outputStream.write(command, 0, command.length);
            int count = inputSteam.read(buffer);
            if (count != -1) {
                outputStream.flush();
                inputSteam.close();
                outputStream.close();
                socket.close();
                // The copy holds just the count bytes read; end of stream gives null instead.
                byte[] output = new byte[count];
                for (int i = 0; i < count; i++) {
                    output[i] = buffer[i];
                }
                return output;
            }
        } catch (ConnectException e) {
            if (local) {
                sendCommand(command, false);
            }
        } catch (Exception e) {
            // Other failures are printed and the method returns null.
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return null;
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        // True while connected or connecting; no manager or no active network gives false.
        return activeNetworkInfo.isConnectedOrConnecting();
    }

    public byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Each pair of hex digits becomes one byte, e.g. "0a" gives (0 << 4) + 10 = 10 and
            // "ff" gives 255, stored as -1. An odd length throws StringIndexOutOfBoundsException
            // on the last pair.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_web);
        prefs = getSharedPreferences("SharedPreferenceLicense", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        String url = intent.getStringExtra("EXTRA_URL");
        WebView web = findViewById(R.id.web);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (title.equals("404 Not Found")) {
                    // The launching intent is passed back as the result data.
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Set before super, so bridge calls from the new page are checked against its own
                // origin.
                pageOrigin = originOf(url);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Clears the failing page, then shows the bundled error page.
                view.loadUrl("about:blank");
                view.loadUrl("file:///android_asset/error.html");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads inside this web view instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("SignageClient/1.2 (Signage Client; https://www.signage.example; support@signage.example)");
        this.bridge = new JsBridge(this);
        // Below API 17 page scripts could reach every public method of the bridge by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Page scripts reach the bridge under this name; on older versions no bridge is
            // exposed.
            web.addJavascriptInterface(bridge, "AskCodySignage");
        }
        // Set before loadUrl, so it is ready for the first page.
        allowedOrigin = originOf(url);
        web.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
    }

    public class JsBridge {
        JsBridge(Context context) {
        }

        /**
         * Returns "" for pages from another origin or when no key is stored.
         */
        @JavascriptInterface
        public String getLicenseKey() {
            String license = "";
            if (!isAllowedPage()) {
                return license;
            }
            if (prefs != null) {
                license = prefs.getString("PreferenceLicense", "");
            }
            return license;
        }

        @JavascriptInterface
        public void setColor(String color) {
            if (!isAllowedPage()) {
                return;
            }
            // A null color sends this fixed command. Otherwise the color's hex digits, without "#"
            // and lower-cased, go inside the frame: "#FF8800" gives "090100F301ff880005", nine
            // bytes.
            byte[] command = hexToBytes("090100F300FF000004");
            if (color != null) {
                command = hexToBytes("090100F301" + color.replace("#", "").toLowerCase() + "05");
            }
            try {
                // The service's reply is not used.
                sendCommand(command, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setLicenseKey(String licenseKey) {
            if (!isAllowedPage()) {
                return;
            }
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("PreferenceLicense", licenseKey);
                prefsEditor.commit();
            }
        }

        @JavascriptInterface
        public void setNetworkAvailable(final boolean available) {
            final WebView webview = findViewById(R.id.web);
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.setNetworkAvailable(available);
                }
            });
        }
    }
}
