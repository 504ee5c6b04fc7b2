/*
 * Shows the saved-project list under a custom white action bar, with a menu that opens help or
 * settings. onCreate sets up the bar first and adds ProjectFragment only on a fresh start. The
 * orientation setting is applied again on every start.
 */
package com.prironex.wey_tek;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.prironex.wey_tek.fragments.ProjectFragment;
import com.prironex.wey_tek.settings.SettingsActivity;

/**
 * Holds the list of saved projects under the custom action bar.
 */
public class ProjectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // On recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            // The fragment fills the whole content area under the tag "ProjectFragment".
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ProjectFragment(), "ProjectFragment")
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs on the way back from SettingsActivity, which the menu opens, so the
        // orientation setting is applied again each time.
        SettingsActivity.updateOrientation(this);
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        // No parent is passed, so the view is not attached here; setCustomView puts it in the bar.
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.wt_action_bar, null);
        getSupportActionBar().setCustomView(actionBarView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the help and preferences items before the superclass adds its own.
        getMenuInflater().inflate(R.menu.wt_project_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wt_menuHelp:
                // finish() closes this list, so Back from the help screen does not come back to
                // it.
                startActivity(new Intent(this, ProjectHelp.class));
                finish();
                break;
            case R.id.wt_menuPreferences:
                // The list stays open under settings, so returning from settings shows it again.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
