/*
 * Collects a license key from eight input fields and checks it against up to three server URLs in
 * turn. On the first successful response it stores the URL and key, then opens WebActivity on that
 * URL. On later launches, onCreate finds the stored URL and opens WebActivity straight away.
 * Control runs from the confirm button to submitLicense, which builds the key and URL list and
 * resets urlIndex, then to requestLicenseUrl, whose error listener advances urlIndex and calls it
 * again. The Volley queue is built lazily on the first submit, and its tagged requests are
 * cancelled in onStop.
 */
package com.fenravio.ledtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.valnevel.signage.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class LicenseActivity extends AppCompatActivity {

    /**
     * Segments of the license key, one per field; submitLicense joins their text in this order
     * with hyphens.
     */
    private EditText editLicense1;
    private EditText editLicense2;
    private EditText editLicense3;
    private EditText editLicense4;
    private EditText editLicense5;
    private EditText editLicense6;
    private EditText editLicense7;
    private EditText editLicense8;

    private StringRequest licenseRequest;
    private RequestQueue requestQueue;
    private Context activityContext;
    private SharedPreferences preferences;

    /**
     * Set on each submit and read by the async listeners. urlIndex points at the URL being tried
     * and advances only on error, so after a success licenseUrls[urlIndex] is the URL that
     * answered.
     */
    private String licenseKey;
    private String[] licenseUrls;
    private int urlIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_license);

        activityContext = this;

        // WebActivity's bridge reads the same preferences file. A stored endpoint means a key was
        // accepted earlier, so the form is skipped and the method returns before any view is bound
        // or listener set.
        preferences = getSharedPreferences("SharedPreferenceLicense", MODE_PRIVATE);
        if (preferences != null) {
            String url = preferences.getString("PreferenceEndpoint", "");
            if (!url.isEmpty()) {
                openWebActivity(url);
                return;
            }
        }

        editLicense1 = findViewById(R.id.edLicense1);
        editLicense2 = findViewById(R.id.edLicense2);
        editLicense3 = findViewById(R.id.edLicense3);
        editLicense4 = findViewById(R.id.edLicense4);
        editLicense5 = findViewById(R.id.edLicense5);
        editLicense6 = findViewById(R.id.edLicense6);
        editLicense7 = findViewById(R.id.edLicense7);
        editLicense8 = findViewById(R.id.edLicense8);

        ImageButton buttonClear = findViewById(R.id.button_clear);
        Button buttonConfirm = findViewById(R.id.button_confirm);

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFields();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLicense();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The tag matches the one set on every license request. Volley delivers no callback for a
        // cancelled request, so a fallback chain in progress stops here and restarts only with a
        // new submit.
        if (requestQueue != null)
            requestQueue.cancelAll("LicenseActivity");
    }

    // Clear input fields
    private void clearFields() {
        editLicense1.setText("");
        editLicense2.setText("");
        editLicense3.setText("");
        editLicense4.setText("");
        editLicense5.setText("");
        editLicense6.setText("");
        editLicense7.setText("");
        editLicense8.setText("");
    }

    /**
     * Builds the queue on the first submit; a failing custom socket factory falls back to a plain
     * HurlStack instead of aborting the request.
     */
    private RequestQueue createRequestQueue(Context context) {
        RequestQueue requestQueue;

        // On API 16-19 the HTTP stack uses a custom SSL socket factory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack httpStack;
            try {
                // The null first argument means no URL rewriter. Either exception leaves the
                // default stack, so requests still go out without the custom factory.
                httpStack = new HurlStack(null, new LegacyTSLSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            }

            requestQueue = Volley.newRequestQueue(context, httpStack);
        }
        else {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    // Submit license key
    private void submitLicense() {
        String s1 = editLicense1.getText().toString();
        String s2 = editLicense2.getText().toString();
        String s3 = editLicense3.getText().toString();
        String s4 = editLicense4.getText().toString();
        String s5 = editLicense5.getText().toString();
        String s6 = editLicense6.getText().toString();
        String s7 = editLicense7.getText().toString();
        String s8 = editLicense8.getText().toString();

        Resources res = getResources();
        // Example: fields AB, CD, EF, GH, IJ, KL, MN, OP give AB-CD-EF-GH-IJ-KL-MN-OP. Empty
        // fields are kept, so all-blank input yields seven bare hyphens.
        licenseKey = s1 + "-" + s2 + "-" + s3 + "-" + s4 + "-" + s5 + "-" + s6 + "-" + s7 + "-" + s8;
        // Each string resource is used as a format pattern with the key as its argument; the array
        // order is the order in which requestLicenseUrl tries them.
        licenseUrls = new String[] {
                String.format(res.getString(R.string.url_license_1), licenseKey),
                String.format(res.getString(R.string.url_license_2), licenseKey),
                String.format(res.getString(R.string.url_license_3), licenseKey)
        };
        // Reset so a repeat submit starts from the first URL again, while the queue is created
        // once and reused across submits.
        urlIndex = 0;
        if (requestQueue == null)
            requestQueue = createRequestQueue(this);
        requestLicenseUrl();
    }

    private void saveLicense(String url, String licenseKey) {
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString("PreferenceEndpoint", url);
            preferencesEditor.putString("PreferenceLicense", licenseKey);
            // commit writes synchronously, so the endpoint is stored before WebActivity starts.
            // The endpoint is what onCreate checks on the next launch, and the key is what the web
            // bridge returns.
            preferencesEditor.commit();
        }
    }

    private void openWebActivity(String url) {
        // The URL passed here is the full license URL that answered, key included. WebActivity
        // loads it directly and derives its allowed origin from it.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("EXTRA_URL", url);
        startActivity(intent);
    }

    // Try each license URL in turn until one responds
    private void requestLicenseUrl() {
        // Example with three URLs: the first two fail and urlIndex goes 0, 1, 2; when the third
        // fails, urlIndex becomes 3, which equals the length, and the invalid-key message shows.
        if (urlIndex >= licenseUrls.length) {
            Toast.makeText(activityContext, getString(R.string.this_license_key_is_not_valid), Toast.LENGTH_LONG).show();
        }
        else {
            licenseRequest = new StringRequest(Request.Method.GET, licenseUrls[urlIndex],
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Any successful response counts as a valid key; the body is not
                            // inspected. Volley calls this on the main thread, so starting an
                            // activity here is allowed.
                            saveLicense(licenseUrls[urlIndex], licenseKey);
                            openWebActivity(licenseUrls[urlIndex]);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley reports both network failures and non-success HTTP statuses
                            // here, so an unreachable server and a rejected key both move on to
                            // the next URL.
                            urlIndex++;
                            requestLicenseUrl();
                        }
                    }
            );
            licenseRequest.setTag("LicenseActivity");
            requestQueue.add(licenseRequest);
        }
    }
}
