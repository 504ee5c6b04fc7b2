/*
 * Drives StatusBarActivity end to end against the scale held by AppHost. Each test calls
 * connect(), changes the scale's public fields (load, unit, battery, silence, device type), waits
 * with host.idle, then checks views, toasts, dialogs, preferences or the binder's state. While
 * linked, the scale sends a packet every 500 ms and answers the app's writes, so most waits before
 * reading the screen are 600 ms or more. connect() sets mApp and activity, which the view helpers
 * share, and closeApp tears the activity down after each test.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The scale link as a user meets it from StatusBarActivity: connect, weight, zero, unit,
 * disconnect, reconnects, a wrong device, status bar and the alarm tone.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleLinkTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own host, scale and
     * preferences.
     */
    private final AppHost host = new AppHost();
    /**
     * Stays null until connect() runs, which is why closeApp checks it before tearing down.
     */
    private ActivityController<StatusBarActivity> mApp;
    private StatusBarActivity activity;

    /** Ends the screens' timer threads, which would otherwise run into the next test. */
    @After
    public void closeApp() {
        if (mApp != null)
            mApp.pause().stop().destroy();
    }

    /**
     * Must run before view() or text(), since both read the activity field that this sets from the
     * same launch.
     */
    private void connect() {
        mApp = host.launchConnected();
        activity = mApp.get();
    }

    /**
     * Gives null when the current layout holds no view with this id, which the tests use to show a
     * button is gone rather than hidden.
     */
    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Fails with ClassCastException if the view is not a TextView, and with NullPointerException
     * if it is absent.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void reconnectsToTheLastScaleAtStart() {
        connect();
        // State 2 is the linked state: the zero and start-log buttons show, and findViewById finds
        // no connect button at all.
        assertEquals(2, host.binder().getState());
        assertTrue(view(R.id.wt_scaleZeroButton).isShown());
        assertTrue(view(R.id.wt_scaleStartLogButton).isShown());
        assertNull(view(R.id.wt_scaleConnectButton));
    }

    @Test
    public void showsLiveWeightInEachUnit() {
        connect();
        // The unit is then changed on the scale itself, and each packet carries its unit, so the
        // display follows the packet rather than any setting.
        host.scale.load = 12.5;
        int[][] outputs = {{R.id.scaleCombinedLbOutput, R.id.scaleCombinedOzOutput}, {R.id.scaleLbOutput},
                {R.id.scaleOzOutput}, {R.id.scaleKgOutput}};
        // Worked from 12.5 lb: lb+oz is 12 lb and 0.5 × 16 = 8.00 oz, pounds 12.50, ounces 12.5 ×
        // 16 = 200.00, kilograms 12.5 × 0.45359237 = 5.67.
        String[][] expected = {{"12", "8.00"}, {"12.50"}, {"200.00"}, {"5.67"}};
        for (int unit = 0; unit < 4; unit++) {
            host.scale.unit = unit;
            // 600 ms is longer than the scale's 500 ms tick, so a packet in the new unit arrives
            // before the views are read.
            host.idle(600);
            for (int i = 0; i < outputs[unit].length; i++) {
                assertTrue(view(outputs[unit][i]).isShown());
                assertEquals(expected[unit][i], text(outputs[unit][i]));
            }
        }
    }

    @Test
    public void zeroButtonZeroesTheWeight() {
        connect();
        // 3.25 lb is 3 lb 4 oz, so the whole-pound field reads "3".
        host.scale.load = 3.25;
        host.idle(600);
        assertEquals("3", text(R.id.scaleCombinedLbOutput));
        // The click makes the app write the zero command, and the scale then takes the present
        // load as its offset, so the net weight it reports falls to 0.
        view(R.id.wt_scaleZeroButton).performClick();
        host.idle(600);
        assertEquals("0", text(R.id.scaleCombinedLbOutput));
        assertEquals("0.00", text(R.id.scaleCombinedOzOutput));
    }

    @Test
    public void unitChosenInSettingsReachesTheScaleAndTheDisplay() {
        connect();
        shadowOf(activity).clickMenuItem(R.id.wt_menuPreferences);
        // The main screen is paused and stopped before settings is built, the order Android uses
        // when another activity covers it.
        mApp.pause().stop();
        SettingsActivity settings = host.open(activity, SettingsActivity.class);
        // what ListPreference does when the user picks an entry
        ListPreference unit = (ListPreference) settings.findPreference(SettingsActivity.KEY_DISPLAY_UNIT);
        if (unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "kg"))
            unit.setValue("kg");
        settings.finish();
        // Brings the main screen back the way Android does once settings finishes.
        mApp.restart().start().resume();
        // 2 lb × 0.45359237 = 0.907 kg, shown to two places as 0.91.
        host.scale.load = 2;
        host.idle(600);
        assertTrue(view(R.id.scaleKgOutput).isShown());
        assertEquals("0.91", text(R.id.scaleKgOutput));
        // The scale changes its unit only when the app writes the unit command, so this check
        // shows the choice was sent and not only displayed.
        assertEquals(Scale.UNIT_KILOGRAMS, host.scale.unit);
    }

    @Test
    public void disconnectFromTheMenuShowsConnectAndDoesNotReconnect() {
        connect();
        shadowOf(activity).clickMenuItem(R.id.wt_menuDisconnect);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 3000 ms gives the link time to close and gives a reconnect time to happen, which the
        // checks below rule out.
        host.idle(3000);
        assertEquals(0, host.binder().getState());
        assertFalse(host.scale.isConnected());
        assertTrue(view(R.id.wt_scaleConnectButton).isShown());
        // The remembered address must be cleared, or the next start would reconnect as in
        // reconnectsToTheLastScaleAtStart.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(SettingsActivity.KEY_LAST_DEVICE_ADDRESS, null));
    }

    @Test
    public void silentLinkReconnectsAfterFiveSeconds() throws InterruptedException {
        connect();
        // A silent scale keeps the link but sends no packets.
        host.scale.silent = true;
        // BluetoothHandler's silence timer is a java.util.Timer on real time
        for (int i = 0; i < 100 && host.scale.isConnected(); i++) {
            Thread.sleep(100);
            host.idle(0);
        }
        assertFalse(host.scale.isConnected());
        // Unlinked, the scale advertises to scans on each tick, and a new link comes up 100 ms
        // after the app connects, well inside the 1000 ms wait.
        host.scale.silent = false;
        host.idle(1000);
        assertEquals(2, host.binder().getState());
        assertTrue(view(R.id.wt_scaleZeroButton).isShown());
    }

    @Test
    public void deviceThatIsNotAScaleGivesStateThreeAndRepeatsItsToast() {
        // Must be set before connect(): the scale picks which service to offer when the GATT
        // connection is made, so a later change would not touch this link.
        host.scale.notAScale = true;
        connect();
        // State 3 is what the app reports when the linked device does not offer the scale's
        // service.
        assertEquals(3, host.binder().getState());
        // The toast uses a custom view whose first child holds the message.
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.wt_invalidDevice), ((TextView) toast.getChildAt(0)).getText());
        // Counting before the wait shows that the message comes back again rather than being shown
        // once.
        int shown = ShadowToast.shownToastCount();
        host.idle(4000);
        assertTrue(ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void lowBatteryAndOverCapacityShowInTheStatusBar() {
        connect();
        // Level 1 and 300 lb, above the scale's 250 lb capacity, so each packet sets the
        // over-capacity bit.
        host.scale.battery = 1;
        host.scale.load = 300;
        host.idle(600);
        ProgressBar battery = (ProgressBar) view(R.id.wt_statusBarBatteryProgressBar);
        assertTrue(battery.isShown());
        assertEquals(1, battery.getProgress());
        // Checks which drawable resource the progress bar was given, not only its level.
        assertEquals(R.drawable.wt_battery_status_red, shadowOf(battery.getProgressDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.cc_redMedium),
                ((TextView) view(R.id.scaleCombinedLbOutput)).getCurrentTextColor());
        // the label flashes
        TextView label = (TextView) view(R.id.wt_statusBarOverCapacityLabel);
        assertTrue(label.isShown());
        // The label's colour now is compared with its colour 1500 ms later, so a label that stays
        // one colour fails.
        int colour = label.getCurrentTextColor();
        host.idle(1500);
        assertNotEquals(colour, label.getCurrentTextColor());
    }

    @Test
    public void eachAlarmStatusPlaysItsToneFromSettingsUntilMuted() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of each MediaPlayer the app creates, so the newest one can be taken as
        // the tone just started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String[] keys = {SettingsActivity.KEY_ALARM_TONE_PRE_ALARM, SettingsActivity.KEY_ALARM_TONE_LOW_FLOW,
                SettingsActivity.KEY_ALARM_TONE_COMPLETE};
        // Written before connect() so the app can find each status's tone when that status
        // arrives.
        for (String key : keys)
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(key, "content://tones/" + key).commit();
        connect();
        // The set point is 10 lb, counted from the net load when the alarm starts, which is 0
        // here.
        host.binder().startAlarm(10, Scale.UNIT_POUNDS);
        host.idle(600);
        View mute = view(R.id.wt_alarmMuteButton);
        // pre-alarm from 9 lb, low flow once the amount stalls for 5 s, complete at 10 lb
        double[] loads = {9.5, 9.5, 10};
        // Worked: 9.5 ≥ 0.9 × 10 raises pre-alarm; holding 9.5 for 6000 ms spans 12 ticks, more
        // than the 10 stalled ticks (5 s) low flow needs; 10 reaches the set point and completes.
        long[] waits = {600, 6000, 600};
        for (int i = 0; i < keys.length; i++) {
            host.scale.load = loads[i];
            host.idle(waits[i]);
            // The newest player belongs to the status just reached.
            ShadowMediaPlayer tone = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource("content://tones/" + keys[i]), tone.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
            assertTrue(mute.isShown());
            // Muting must end the player and hide the button, and the button has to show again for
            // the next status.
            mute.performClick();
            host.idle(0);
            assertEquals(ShadowMediaPlayer.State.END, tone.getState());
            assertFalse(mute.isShown());
        }
    }
}
