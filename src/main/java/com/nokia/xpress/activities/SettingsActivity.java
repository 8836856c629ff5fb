/*
 * Builds the settings screen from menu_settings. The Fastlane checkbox starts from the stored
 * preference and writes each toggle straight back through one FastlaneNotification. The About
 * entry opens AboutActivity.
 */
package com.nokia.xpress.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.nokia.xpress.R;
import com.nokia.xpress.preferences.FastlaneNotification;

/**
 * The user's settings: showing the page on Fastlane, and the way to About.
 */
public class SettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_settings);

        // A single instance serves both the initial read and every write from the listener; the
        // setting itself lives in the default shared preferences, not in this object.
        final FastlaneNotification fastlane = new FastlaneNotification();
        CheckBox showOnFastlane = (CheckBox) findViewById(R.id.show_on_fastlane);
        // The stored value is set before the listener is attached, so restoring it does not
        // trigger a write back.
        showOnFastlane.setChecked(fastlane.isEnabled());
        showOnFastlane.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fastlane.setEnabled(isChecked);
            }
        });

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });
    }
}
