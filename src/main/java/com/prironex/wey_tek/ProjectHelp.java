/*
 * Builds the help screen in code: a padded TextView holding the help string, inside a ScrollView
 * so long text can scroll.
 */
package com.prironex.wey_tek;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's help text.
 */
public class ProjectHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wt_helpTitle);
        // 16 dp in pixels: a density of 2.0 gives 32 px, and the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView helpText = new TextView(this);
        helpText.setPadding(padding, padding, padding, padding);
        helpText.setText(R.string.wt_helpText);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(helpText);
        setContentView(scrollView);
    }
}
