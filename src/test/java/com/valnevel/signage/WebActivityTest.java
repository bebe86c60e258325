/*
 * Robolectric tests for WebActivity in this package. The start URL loads with JavaScript on and
 * the app's user agent, and followed links stay in the same view. A load error shows the bundled
 * error page, and a "404" title finishes the screen as cancelled. The bridge shares the licence
 * key, and sends LED commands, only while the current page has the start origin. LED commands are
 * caught by received, which listens on loopback port 5000 in a background task while the command
 * runs on the test thread.
 */
package com.valnevel.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "https://eu.signage.example/display/K";

    private final Context context = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = context.getSharedPreferences("SharedPreferenceLicense", Context.MODE_PRIVATE);

    private WebActivity start() {
        Intent intent = new Intent(context, WebActivity.class).putExtra("EXTRA_URL", URL);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static void pageStarted(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.web);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
    }

    // What the device service on loopback port 5000 receives while command runs; null when nothing connects.
    private static byte[] received(Runnable command) throws Exception {
        // A separate thread runs accept, so the command on this thread can connect to it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ServerSocket server = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress())) {
            // If no connection comes within one second, accept throws SocketTimeoutException and
            // the task returns null.
            server.setSoTimeout(1000);
            Future<byte[]> bytes = executor.submit(() -> {
                try (Socket socket = server.accept()) {
                    // readNBytes blocks until nine bytes arrive or the stream ends, so a shorter
                    // command gives a shorter array.
                    byte[] received = socket.getInputStream().readNBytes(9);
                    // One byte goes back as the reply before the socket closes.
                    socket.getOutputStream().write(1);
                    return received;
                } catch (SocketTimeoutException e) {
                    return null;
                }
            });
            command.run();
            // Waits at most five seconds; a task still running then throws TimeoutException and
            // fails the test.
            return bytes.get(5, TimeUnit.SECONDS);
        } finally {
            // Interrupts the task if it is still running; the try block has already closed the
            // server socket, which frees port 5000 for the next call.
            executor.shutdownNow();
        }
    }

    @Test
    public void loadsTheUrlWithJavaScriptAndTheAppsUserAgent() throws Exception {
        WebActivity activity = start();
        WebView view = activity.findViewById(R.id.web);

        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getUserAgentString().startsWith("SignageClient/1.2"));
        // The client loads the followed link into the same view, so it becomes the last loaded
        // URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://eu.signage.example/next");
        assertEquals("https://eu.signage.example/next", shadowOf(view).getLastLoadedUrl());
        // Only checks that a connectivity broadcast is handled without an exception.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLoadErrorShowsTheBundledPage() throws Exception {
        WebActivity activity = start();
        WebView view = activity.findViewById(R.id.web);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host not found", URL);

        assertEquals("file:///android_asset/error.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("error.html")) {
            assertNotNull(page);
        }
    }

    @Test
    public void aNotFoundTitleCancelsThePage() {
        WebActivity activity = start();
        WebView view = activity.findViewById(R.id.web);
        // A title of "404 Not Found" finishes the activity with RESULT_CANCELED, which the licence
        // screen answers by clearing the stored endpoint.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "404 Not Found");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theLicenseKeyIsSharedOnlyWithTheStartOrigin() {
        prefs.edit().putString("PreferenceLicense", "K").commit();
        WebActivity activity = start();

        // The host differs only in case and still counts as the start origin.
        pageStarted(activity, "https://EU.signage.example/other/page");
        assertEquals("K", activity.bridge.getLicenseKey());
        activity.bridge.setLicenseKey("K2");
        assertEquals("K2", prefs.getString("PreferenceLicense", null));

        // On another host, reads give "" and writes are dropped, which leaves K2.
        pageStarted(activity, "https://elsewhere.example/display/K");
        assertEquals("", activity.bridge.getLicenseKey());
        activity.bridge.setLicenseKey("K3");
        assertEquals("K2", prefs.getString("PreferenceLicense", null));
    }

    @Test
    public void setColorSendsTheLedCommandToTheDeviceService() throws Exception {
        WebActivity activity = start();
        // Starting on the start URL itself allows LED commands.
        pageStarted(activity, URL);

        // The nine bytes are compared exactly, and a null colour gives a different frame rather
        // than an exception.
        assertArrayEquals(new byte[] {9, 1, 0, (byte) 0xF3, 1, 0, (byte) 0xFF, 0, 5}, received(() -> activity.bridge.setColor("#00FF00")));
        assertArrayEquals(new byte[] {9, 1, 0, (byte) 0xF3, 0, (byte) 0xFF, 0, 0, 4}, received(() -> activity.bridge.setColor(null)));
        // With nobody listening the command is dropped.
        activity.bridge.setColor("#00FF00");

        pageStarted(activity, "https://elsewhere.example/");
        // After the page leaves the origin nothing connects, so received returns null after its
        // one-second wait.
        assertNull(received(() -> activity.bridge.setColor("#00FF00")));
    }
}
