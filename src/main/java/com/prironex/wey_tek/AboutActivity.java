/*
 * Shows the about screen: the app's version name and code, and the scale's firmware version, with
 * either line hidden when its value can't be had. The action bar is swapped for a custom white
 * view, orientation is reapplied from settings on every start, and both menu entries close the
 * screen, help after opening the help screen.
 */
package com.prironex.wey_tek;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.settings.SettingsActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wt_about_activity);
        setupActionBar();

        TextView appVersionOutput = this.findViewById(R.id.softwareVersionOutput);
        try{
            // The package info is looked up twice, once per field; name 3.0 with code 240218 would
            // read as the label, then ": 3.0 (240218)".
            appVersionOutput.setText(getResources().getString(R.string.wt_aboutSoftwareVersion) + ": " +
                    this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + " (" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode + ")");
        }
        catch (PackageManager.NameNotFoundException e){
            // INVISIBLE rather than GONE keeps the view's space, so the layout doesn't shift.
            appVersionOutput.setVisibility(View.INVISIBLE);
        }

        TextView scaleVersionOutput = this.findViewById(R.id.scaleVersionOutput);
        String scaleVersion = Scale.getFirmwareVersion();
        // An empty firmware string hides the scale line the same way; any other value follows its
        // label.
        if (scaleVersion.length() == 0){
            scaleVersionOutput.setVisibility(View.INVISIBLE);
        } else {
            scaleVersionOutput.setText(getResources().getString(R.string.wt_aboutScaleVersion) + ": " + scaleVersion);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so a change made in settings applies on
        // return to this screen.
        SettingsActivity.updateOrientation(this);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        // Set up your ActionBar
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so layout parameters on the root of wt_action_bar are
        // ignored.
        final View actionBarView = inflater.inflate(R.layout.wt_action_bar, null);
        getSupportActionBar().setCustomView(actionBarView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wt_project_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, such as the home button, go straight to the superclass.
        switch (item.getItemId()) {
            case R.id.wt_menuHelp:
                Intent i = new Intent(this, ProjectHelp.class);
                startActivity(i);
                finish();
                break;
            case R.id.wt_menuPreferences:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
