/*
 * Robolectric tests for LicenseActivity. Confirm joins the eight fields with dashes, fills the
 * chosen region's URL resource with that key, stores the URL and key, and opens WebActivity. A key
 * of the wrong length is refused with a toast. Clear empties the fields, and a long press on the
 * logo drops the region choice. A stored endpoint is opened for a result at once, and a cancelled
 * result clears what was stored and brings the form back. prefs is the preference file the
 * activity reads and writes.
 */
package com.valnevel.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    private static final int[] FIELDS = {R.id.edLicense1, R.id.edLicense2, R.id.edLicense3, R.id.edLicense4,
            R.id.edLicense5, R.id.edLicense6, R.id.edLicense7, R.id.edLicense8};

    private final Context context = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = context.getSharedPreferences("SharedPreferenceLicense", Context.MODE_PRIVATE);

    /**
     * Puts groups[i] into field i, so at least eight groups must be passed or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void type(Activity activity, String... groups) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) activity.findViewById(FIELDS[i])).setText(groups[i]);
        }
    }

    /**
     * Checks the next started screen, and checks that both stored values match the expected URL
     * and key.
     */
    private void assertOpened(Activity activity, String url, String key) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("EXTRA_URL"));
        assertEquals(url, prefs.getString("PreferenceEndpoint", null));
        assertEquals(key, prefs.getString("PreferenceLicense", null));
    }

    @Test
    public void confirmStoresTheRegionUrlAndOpensIt() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        type(activity, "AB12", "CD34", "EF56", "GH78", "IJ90", "KL12", "MN34", "OP56");
        // The US button selects the second licence URL.
        activity.findViewById(R.id.radioButtonUS).performClick();
        activity.findViewById(R.id.button_confirm).performClick();

        // Eight four-character groups and seven dashes make 39 characters.
        String key = "AB12-CD34-EF56-GH78-IJ90-KL12-MN34-OP56";
        // The URL resource holds a format placeholder that the key fills.
        assertOpened(activity, String.format(context.getString(R.string.url_license_2), key), key);
    }

    @Test
    public void aKeyOfAnotherLengthIsRefused() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // The last group has three characters, so the joined key is 38 characters long and is
        // refused.
        type(activity, "AB12", "CD34", "EF56", "GH78", "IJ90", "KL12", "MN34", "OP5");
        activity.findViewById(R.id.button_confirm).performClick();

        assertEquals(context.getString(R.string.this_license_key_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.contains("PreferenceEndpoint"));
    }

    @Test
    public void clearEmptiesTheFieldsAndALongPressOnTheLogoClearsTheRegion() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        type(activity, "AB12", "CD34", "EF56", "GH78", "IJ90", "KL12", "MN34", "OP56");
        activity.findViewById(R.id.button_clear).performClick();
        for (int field : FIELDS) {
            assertEquals("", ((EditText) activity.findViewById(field)).getText().toString());
        }

        // The long press leaves the region group with no checked button, which RadioGroup reports
        // as -1.
        activity.findViewById(R.id.imageView).performLongClick();
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.regionSet)).getCheckedRadioButtonId());
        type(activity, "AB12", "CD34", "EF56", "GH78", "IJ90", "KL12", "MN34", "OP56");
        // With no region chosen, confirm uses the third licence URL.
        activity.findViewById(R.id.button_confirm).performClick();

        String key = "AB12-CD34-EF56-GH78-IJ90-KL12-MN34-OP56";
        assertOpened(activity, String.format(context.getString(R.string.url_license_3), key), key);
    }

    @Test
    public void aStoredEndpointOpensThePageAndACancelledPageClearsIt() {
        prefs.edit().putString("PreferenceEndpoint", "https://eu.signage.example/display/K").putString("PreferenceLicense", "K").commit();
        ActivityController<LicenseActivity> controller = Robolectric.buildActivity(LicenseActivity.class).setup();
        Activity activity = controller.get();

        // The stored endpoint is opened during setup, with startActivityForResult and request code
        // 2.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(WebActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("https://eu.signage.example/display/K", started.intent.getStringExtra("EXTRA_URL"));
        // While the page is open the confirm button has no listener, so the form cannot start a
        // second page.
        assertFalse(activity.findViewById(R.id.button_confirm).hasOnClickListeners());

        // A cancelled result shows the opening-issue toast and removes both stored values.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.issue_opening_webview), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("PreferenceEndpoint"));
        assertFalse(prefs.contains("PreferenceLicense"));
        // The listener comes back only after the posted main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().findViewById(R.id.button_confirm).hasOnClickListeners());
    }
}
