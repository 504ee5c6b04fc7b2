/*
 * Covers the screens around the main one: settings rows and their summaries, returning from
 * settings, the unit lock during an alarm, About, help, projects, privacy and the prompt before
 * quitting. Most tests launch StatusBarActivity through AppHost, reach the next screen through a
 * menu item or a settings row, and build it with host.open. openSettings and tap are the shared
 * steps: tap finds a settings row by preference key, clicks it, then calls host.idle(0) so the
 * click's effects land before the checks.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prironex.wey_tek.fragments.AlarmFragment;
import com.prironex.wey_tek.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final AppHost host = new AppHost();

    /**
     * The menu click only asks for SettingsActivity, and host.open is then given the main screen
     * to open it from.
     */
    private SettingsActivity openSettings(StatusBarActivity main) {
        shadowOf(main).clickMenuItem(R.id.wt_menuPreferences);
        return host.open(main, SettingsActivity.class);
    }

    /** Taps the settings row that shows preference key. */
    private void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        // Rows are matched by key rather than position; items that are not a Preference are
        // skipped, and an unknown key fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                host.idle(0);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void settingsShowUnitLockTonesAndAboutLink() {
        // a tone that is gone: there is no ringtone to name
        Uri gone = Uri.parse("content://media/internal/audio/media/99");
        // Any MediaPlayer given this uri throws IOException, so the low-flow tone cannot be loaded
        // and its row is left with no summary.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, gone), new IOException("gone"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(SettingsActivity.KEY_ALARM_TONE_LOW_FLOW, gone.toString()).commit();
        StatusBarActivity main = host.launch().get();
        SettingsActivity settings = openSettings(main);
        assertNull(settings.findPreference(SettingsActivity.KEY_ALARM_TONE_LOW_FLOW).getSummary());

        ListPreference unit = (ListPreference) settings.findPreference(SettingsActivity.KEY_DISPLAY_UNIT);
        // With no unit saved, the row shows the pounds-and-ounces entry.
        assertEquals("Pounds and ounces", unit.getSummary().toString());
        tap(settings, SettingsActivity.KEY_DISPLAY_UNIT);
        // Item 3 is the fourth entry, the same index the scale's packets use for kilograms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        host.idle(0);
        assertEquals("Kilograms", unit.getSummary().toString());

        tap(settings, SettingsActivity.KEY_LANDSCAPE_LOCK);
        // Tapping the lock row fixes the settings screen to landscape at once.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.getRequestedOrientation());

        // no tone is set as the default here, and a tone the media store does not list is titled
        // by its uri's last segment
        for (String key : new String[]{SettingsActivity.KEY_ALARM_TONE_PRE_ALARM,
                SettingsActivity.KEY_ALARM_TONE_COMPLETE})
            assertEquals("Default (None)", settings.findPreference(key).getSummary().toString());
        tap(settings, SettingsActivity.KEY_ALARM_TONE_COMPLETE);
        // The tone row starts the system ringtone picker for a result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked uri is fed back as the picker would return it.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        assertEquals("7", settings.findPreference(SettingsActivity.KEY_ALARM_TONE_COMPLETE).getSummary().toString());

        ListView list = settings.getListView();
        // The last row is the about link, and its click leads to AboutActivity.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        host.open(settings, AboutActivity.class);
    }

    @Test
    public void backFromSettingsBindsOnceAndReconnectsADroppedLink() {
        host.rememberScale();
        ActivityController<StatusBarActivity> main = host.launch();
        // 2000 ms gives the scale time to link before settings opens.
        host.idle(2000);
        shadowOf(main.get()).clickMenuItem(R.id.wt_menuPreferences);
        // Pause main, build settings from the intent it started, then stop main: the order Android
        // uses when one activity opens another.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(
                SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop();
        // The link drops while the main screen is stopped, so only its return can bring the scale
        // back.
        host.scale.dropLink();
        host.idle(0);
        // Back
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
        host.idle(2000);
        // The main activity is itself the ServiceConnection; after the return it must be bound
        // exactly once, and settings must hold no binding.
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        assertEquals(1, Collections.frequency(bound, main.get()));
        assertFalse(bound.contains(settings.get()));
        assertTrue(host.scale.isConnected());
        assertTrue(main.get().findViewById(R.id.wt_scaleZeroButton).isShown());
    }

    @Test
    public void unitIsLockedWhileAnAlarmRuns() {
        StatusBarActivity main = host.launch().get();
        // Set before settings opens, since that is when the unit row's enabled state is checked.
        AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmRunning;
        assertFalse(openSettings(main).findPreference(SettingsActivity.KEY_DISPLAY_UNIT).isEnabled());
    }

    @Test
    public void aboutShowsVersionAndFirmwareOnceReported() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Before any scale has reported, only the app's version shows and the scale line is
        // invisible.
        assertEquals("Software version: 3.0 (240218)",
                ((TextView) about.findViewById(R.id.softwareVersionOutput)).getText().toString());
        assertEquals(View.INVISIBLE, about.findViewById(R.id.scaleVersionOutput).getVisibility());

        host.rememberScale();
        // Set before launch, because the scale puts its firmware into the information packet it
        // sends as soon as notifications are turned on.
        host.scale.firmware = "2.10";
        host.launch();
        host.idle(2000);
        // A fresh About screen is built so it reads the firmware reported during the launch above.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Scale version: 2.10",
                ((TextView) about.findViewById(R.id.scaleVersionOutput)).getText().toString());
    }

    @Test
    public void helpOpensFromTheMenus() {
        StatusBarActivity main = host.launch().get();
        shadowOf(main).clickMenuItem(R.id.wt_menuHelp);
        ProjectHelp help = host.open(main, ProjectHelp.class);
        // The help text sits in the first child of the scroll view that is the content's root.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.wt_helpText), ((TextView) scroll.getChildAt(0)).getText().toString());
        shadowOf(main).clickMenuItem(R.id.wt_menuProject);
        ProjectActivity projects = host.open(main, ProjectActivity.class);
        shadowOf(projects).clickMenuItem(R.id.wt_menuPreferences);
        host.open(projects, SettingsActivity.class);
        // Opening settings from projects must leave the projects screen open beneath it.
        assertFalse(projects.isFinishing());
        shadowOf(projects).clickMenuItem(R.id.wt_menuHelp);
        host.open(projects, ProjectHelp.class);
    }

    @Test
    public void privacyLoadsThePolicyPage() {
        StatusBarActivity main = host.launch().get();
        shadowOf(main).clickMenuItem(R.id.wt_menuPrivacy);
        PrivacyPolicyActivity privacy = host.open(main, PrivacyPolicyActivity.class);
        WebView web = privacy.findViewById(R.id.webView);
        assertEquals("https://www.vendor.example/en/privacy-statement/scale-app/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backAsksBeforeQuitting() {
        StatusBarActivity main = host.launch().get();
        // A back key press asks before quitting instead of closing.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to close the app?", shadowOf(ask).getMessage().toString());
        // Declining leaves the main screen running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(0);
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
        assertTrue(main.isFinishing());
    }
}
