/*
 * Shows the app's name and version on an about screen, and opens the terms and privacy page in the
 * app's own browser activity when the matching button is tapped.
 */
package com.nokia.xpress.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nokia.xpress.R;
import com.nokia.xpress.XpressApplication;

public class AboutActivity extends Activity {

    //  Activity life cycle methods

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The action bar is absent for themes without one, so the null check keeps that case from
        // throwing.
        if(getActionBar() != null){
            getActionBar().setDisplayShowHomeEnabled(false);
        }
        setContentView(R.layout.activity_about);

        TextView appInfoTextView = (TextView)findViewById(R.id.app_info);
        appInfoTextView.setText(XpressApplication.getApplicationName()
                + " " + XpressApplication.getApplicationVersion());
    }

    //  Button's onClick handlers

    public void onTermsAndPolicyClicked(View view){
        // Android resolves a layout onClick handler by reflection, so this method must stay public
        // and void and take a single View.
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.setData(Uri.parse("http://www.vendor.example/privacy/browser"));
        intent.putExtra("com.android.browser.application_id", XpressApplication.getApplicationIdentifier());
        // If a browser activity is already in the task, the activities above it are cleared and
        // that instance gets the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
