/*
 * Robolectric tests for WebActivity's JavaScript bridge. The licence key can be read and written
 * only while the last started page has the start URL's origin. setColor writes 0 or 1 to two LED
 * line files, and on an A133 model a separate LED controller takes the colour and follows pause
 * and resume. Before each test MainActivity.ledPath is pointed at a temporary folder, so the
 * writes land in the files led0 and led1 there instead of in the device nodes.
 */
package com.fenravio.ledtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.valnevel.signage.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "https://eu.signage.example/display/K";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void pointTheLedLinesAtAFolder() {
        MainActivity.ledPath = folder.getRoot() + "/led%d";
    }

    private ActivityController<WebActivity> start() {
        Intent intent = new Intent(context, WebActivity.class).putExtra("EXTRA_URL", URL);
        // setup runs create, start and resume, so the page load has already been requested.
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static void pageStarted(WebActivity activity, String url) {
        WebView view = activity.findViewById(R.id.web);
        // Calls the client's onPageStarted as the view would on navigation; the bridge judges the
        // origin by the last URL passed here.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
    }

    private String led(int line) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), "led" + line).toPath()));
    }

    @Test
    public void loadsTheUrlAndSharesTheKeyOnlyWithTheStartOrigin() {
        SharedPreferences prefs = context.getSharedPreferences("SharedPreferenceLicense", Context.MODE_PRIVATE);
        prefs.edit().putString("PreferenceLicense", "K").commit();
        WebActivity activity = start().get();
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());

        // Same scheme, host and default port as the start URL, so the key can be read and written.
        pageStarted(activity, "https://eu.signage.example/other");
        assertEquals("K", activity.jsInterface.getLicenseKey());
        activity.jsInterface.setLicenseKey("K2");
        assertEquals("K2", prefs.getString("PreferenceLicense", null));

        // Only the port differs, yet this is a different origin: the key reads as empty and the
        // write is dropped, which leaves K2.
        pageStarted(activity, "https://eu.signage.example:8443/other");
        assertEquals("", activity.jsInterface.getLicenseKey());
        activity.jsInterface.setLicenseKey("K3");
        assertEquals("K2", prefs.getString("PreferenceLicense", null));
    }

    @Test
    public void setColorDrivesTheLedLines() throws Exception {
        WebActivity activity = start().get();
        // On the default Robolectric model there is no A133 controller.
        assertNull(activity.ledController);

        activity.jsInterface.setColor("00FF00");
        assertEquals("#00FF00", activity.jsInterface.getColor());
        assertEquals("1", led(0));
        assertEquals("1", led(1));
        activity.jsInterface.setColor("#FF0000");
        assertEquals("0", led(0));
        assertEquals("0", led(1));
        activity.jsInterface.setColor("#0000FF");
        assertEquals("0", led(0));
        assertEquals("1", led(1));

        // Off the device the write fails and is only logged.
        MainActivity.ledPath = folder.getRoot() + "/missing/led%d";
        activity.jsInterface.setColor("#00FF00");
    }

    @Test
    public void onA133BoardsTheLedControllerFollowsTheColourAndTheScreen() {
        ShadowBuild.setModel("A133-P3");
        ActivityController<WebActivity> controller = start();
        WebActivity activity = controller.get();

        activity.jsInterface.setColor("#00FF00");
        // Colours reach the controller as opaque ARGB, so #00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, activity.ledController.color);
        activity.jsInterface.setColor("#FF0000");
        assertEquals(0xFFFF0000, activity.ledController.color);
        activity.jsInterface.setColor("#123456");
        // #123456 gives white, 0xFFFFFFFF, not its own value.
        assertEquals(0xFFFFFFFF, activity.ledController.color);

        // After pausing the controller's running flag is false, and resuming sets it back to true.
        controller.pause();
        assertFalse(activity.ledController.running);
        controller.resume();
        assertTrue(activity.ledController.running);
    }
}
