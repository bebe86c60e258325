/*
 * Collects a license key from eight input fields and a region choice, saves it with an endpoint
 * URL built from it, and opens WebActivity on that URL. submitLicense drives the flow: it joins
 * the fields, validates the length, picks the region's URL template, formats it with the key,
 * saves both values and starts the web screen. When an endpoint is already stored, onCreate opens
 * the web screen at once and skips the form. A cancelled result from that screen wipes the stored
 * values and recreates the activity, so the form appears.
 */
package com.valnevel.signage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class LicenseActivity extends  AppCompatActivity{

    private Context appContext;

    private ImageView logoView;
    private EditText licenseField1;
    private EditText licenseField2;
    private EditText licenseField3;
    private EditText licenseField4;
    private EditText licenseField5;
    private EditText licenseField6;
    private EditText licenseField7;
    private EditText licenseField8;
    private RadioGroup regionGroup;
    private RadioButton euButton;
    private RadioButton usButton;

    private SharedPreferences prefs;

    /**
     * Last key built by submitLicense.
     */
    private String licenseKey;

    /**
     * Holds the region's template after validateLicense and the formatted URL after submitLicense;
     * validateLicense reloads the template on each submit, so a second submit never formats an
     * already formatted URL.
     */
    private String endpointUrl;

    private void clearInputs() {
        licenseField1.setText("");
        licenseField2.setText("");
        licenseField3.setText("");
        licenseField4.setText("");
        licenseField5.setText("");
        licenseField6.setText("");
        licenseField7.setText("");
        licenseField8.setText("");
    }

    private void submitLicense() {
        // Empty fields still add their dashes; all eight empty give "-------", seven characters,
        // which validateLicense rejects.
        licenseKey = licenseField1.getText().toString() + "-" + licenseField2.getText().toString() + "-" + licenseField3.getText().toString() + "-" + licenseField4.getText().toString() + "-" +
                licenseField5.getText().toString() + "-" + licenseField6.getText().toString() + "-" + licenseField7.getText().toString() + "-" + licenseField8.getText().toString();
        if (validateLicense(licenseKey)) {
            // String.format puts the key into the template's format specifier.
            endpointUrl = String.format(endpointUrl, licenseKey);
            // Saved before opening, so the next launch goes straight to the web screen.
            saveCredentials(endpointUrl, licenseKey);
            openWebView(endpointUrl);
        }
    }

    /**
     * commit writes synchronously; nothing is saved when prefs is null.
     */
    private void saveCredentials(String endpoint, String license) {
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("PreferenceEndpoint", endpoint);
            prefsEditor.putString("PreferenceLicense", license);
            prefsEditor.commit();
        }
    }

    private void openWebView(String url) {
        Intent intent = new Intent(LicenseActivity.this, WebActivity.class);
        intent.putExtra("EXTRA_URL", url);
        // The result arrives in onActivityResult, which does not check the request code.
        startActivityForResult(intent, 2);
    }

    // Checks the key length and picks the endpoint template for the selected region.
    private boolean validateLicense(String license) {
        // Only the total length is checked: eight four-character groups give 32 + 7 dashes = 39,
        // but any split with that total passes.
        if (license.length() != 39) {
            Toast.makeText(appContext, getString(R.string.this_license_key_is_not_valid), Toast.LENGTH_LONG).show();
            return false;
        } else {
            Resources resource = getResources();
            // EU picks url_license_1, US picks url_license_2, and no selection, after a long press
            // on the logo clears it, picks url_license_3.
            endpointUrl = resource.getString(euButton.isChecked() ? R.string.url_license_1: (usButton.isChecked() ? R.string.url_license_2 : R.string.url_license_3));
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED is what WebActivity sets on a 404 title and is also the result when the
        // user backs out. Both clear all stored credentials and rebuild the screen, so the form
        // shows with its buttons set up.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(appContext, getString(R.string.issue_opening_webview), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.clear();
            prefsEditor.commit();
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-less, full-screen window must be set up before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_license);
        appContext = this;
        // WebActivity opens this same preferences file and reads and writes "PreferenceLicense" in
        // it.
        prefs = this.getSharedPreferences("SharedPreferenceLicense", Context.MODE_PRIVATE);
        if (prefs != null) {
            String endpoint = prefs.getString("PreferenceEndpoint", "");
            // The empty default means nothing stored. Returning early skips every view lookup
            // below, so the form fields stay null while the web screen runs.
            if (!endpoint.isEmpty()) {
                openWebView(endpoint);
                return;
            }
        }
        licenseField1 = findViewById(R.id.edLicense1);
        licenseField2 = findViewById(R.id.edLicense2);
        licenseField3 = findViewById(R.id.edLicense3);
        licenseField4 = findViewById(R.id.edLicense4);
        licenseField5 = findViewById(R.id.edLicense5);
        licenseField6 = findViewById(R.id.edLicense6);
        licenseField7 = findViewById(R.id.edLicense7);
        licenseField8 = findViewById(R.id.edLicense8);
        logoView = findViewById(R.id.imageView);
        ImageButton clearButton = findViewById(R.id.button_clear);
        Button confirmButton = findViewById(R.id.button_confirm);
        regionGroup = findViewById(R.id.regionSet);
        euButton = findViewById(R.id.radioButtonEU);
        usButton = findViewById(R.id.radioButtonUS);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputs();
            }
        });
        // Confirm only moves on when the key passes validateLicense; otherwise a toast is shown
        // and the inputs are kept.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLicense();
            }
        });
        // A long press on the logo clears the region choice, which makes validateLicense use the
        // third template.
        logoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                regionGroup.clearCheck();
                return true;
            }
        });
    }
}
