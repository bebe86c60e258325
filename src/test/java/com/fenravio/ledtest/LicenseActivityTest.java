/*
 * Robolectric tests for LicenseActivity's key form. One test sends confirm through a loopback
 * HTTPS proxy that answers every tunnel request with 502, and checks that the three licence URLs
 * are contacted once each, in order, before the invalid-key toast. The others check that the clear
 * button empties the fields and that an endpoint already stored opens WebActivity at once. The
 * tests and the activity share the "SharedPreferenceLicense" file through prefs.
 */
package com.fenravio.ledtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.valnevel.signage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    /**
     * The eight key fields, in the order the key is read.
     */
    private static final int[] FIELDS = {R.id.edLicense1, R.id.edLicense2, R.id.edLicense3, R.id.edLicense4,
            R.id.edLicense5, R.id.edLicense6, R.id.edLicense7, R.id.edLicense8};

    private final Context context = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = context.getSharedPreferences("SharedPreferenceLicense", Context.MODE_PRIVATE);

    /**
     * Fills every field with "AB12", giving eight four-character groups.
     */
    private static void type(Activity activity) {
        for (int field : FIELDS) {
            ((EditText) activity.findViewById(field)).setText("AB12");
        }
    }

    @Test
    public void theThreeLicenseUrlsAreTriedInTurnAndNoneAnswers() throws Exception {
        // A loopback proxy sees each request and refuses it, as the unreachable licence service would.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and binding to loopback with a backlog of 5
        // keeps the proxy local.
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread refuser = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    // For an https URL through a proxy the client first sends "CONNECT host:443
                    // HTTP/1.1", so that first line is all that is kept.
                    requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    // The 502 makes the tunnel fail, so no request leaves the machine.
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    // accept throws once the finally block closes the proxy, and that ends the
                    // thread.
                    return;
                }
            }
        });
        refuser.start();
        // These standard properties route HttpURLConnection's HTTPS connections through the proxy.
        // They are cleared in finally so that later tests connect directly.
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
            type(activity);
            activity.findViewById(R.id.button_confirm).performClick();
            // Polls up to 200 times at 50 ms each, about 10 s, and idles the main looper each time
            // so that a toast posted from a callback appears. The loop stops at the first toast.
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(context.getString(R.string.this_license_key_is_not_valid), ShadowToast.getTextOfLatestToast());
            // Exactly three tunnel requests, so each URL is tried once with no retry.
            assertEquals(3, requests.size());
            assertEquals("CONNECT " + hostOf(R.string.url_license_1) + ":443 HTTP/1.1", requests.get(0));
            assertEquals("CONNECT " + hostOf(R.string.url_license_2) + ":443 HTTP/1.1", requests.get(1));
            assertEquals("CONNECT " + hostOf(R.string.url_license_3) + ":443 HTTP/1.1", requests.get(2));
            // A refused key neither starts another screen nor stores an endpoint.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(prefs.contains("PreferenceEndpoint"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.close();
        }
    }

    /**
     * Only the host is compared, since the proxy sees the host and port but not the path.
     */
    private String hostOf(int url) {
        return Uri.parse(context.getString(url)).getHost();
    }

    @Test
    public void clearEmptiesTheFields() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        type(activity);
        activity.findViewById(R.id.button_clear).performClick();
        for (int field : FIELDS) {
            assertEquals("", ((EditText) activity.findViewById(field)).getText().toString());
        }
    }

    @Test
    public void aStoredEndpointOpensThePage() {
        // commit writes synchronously, so the value is there when setup creates the activity.
        prefs.edit().putString("PreferenceEndpoint", "https://eu.signage.example/display/K").commit();
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://eu.signage.example/display/K", started.getStringExtra("EXTRA_URL"));
    }
}
