/*
 * Robolectric tests for the main screen's logging and alarm modes. Each test launches the app with
 * the scale remembered, so the app reconnects, and most then wait for binder state 2. The tests
 * move host.scale.load between host.idle calls, click buttons and read labels, scale writes and
 * the set point. A finished run ends in the save-project dialog, and saveAs checks that exactly
 * one Project was stored. The TimerFragment thread runs on real time, so the logging test polls it
 * with Thread.sleep. mApp holds the current controller so that closeApp can destroy it after each
 * test.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prironex.wey_tek.fragments.AlarmFragment;
import com.prironex.wey_tek.fragments.TimerFragment;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Logging and the alarm on the main screen, driven against the stand-in scale.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingAlarmTest {

    /**
     * Set only by launch and replaced by nothing else, so after recreate() it still gives the
     * current screen through get().
     */
    private ActivityController<StatusBarActivity> mApp;

    /** Ends the screens' timer threads, which would otherwise run into the next test. */
    @After
    public void closeApp() {
        // Skips teardown when a test failed before launch assigned the controller.
        if (mApp != null)
            mApp.pause().stop().destroy();
    }

    @Test
    public void loggingFromHomeToStoredProject() throws Exception {
        AppHost host = new AppHost();
        // Set before launch so the first readings after connecting already carry this load.
        host.scale.load = 1.5;
        StatusBarActivity activity = launchConnected(host);
        Menu menu = shadowOf(activity).getOptionsMenu();

        activity.findViewById(R.id.wt_scaleStartLogButton).performClick();
        // The 3000 of idle time starts the scale's clock that the timer counts.
        host.idle(3000);
        // the timer thread runs on real time and counts the scale's clock
        for (int i = 0; i < 60 && !text(activity, R.id.textTimer).matches("00:00:0[1-9]"); i++) {
            Thread.sleep(50);
            host.idle(0);
        }
        assertTrue(text(activity, R.id.textTimer).matches("00:00:0[1-9]"));
        activity.onPrepareOptionsMenu(menu);
        // The alarm menu item is disabled while logging runs.
        assertFalse(menu.findItem(R.id.wt_menuStartAlarm).isEnabled());
        // 1 lb 8 oz transferred, then frozen while the load grows and the scale is zeroed
        host.scale.load = 3.0;
        host.idle(1000);
        // The pause comes after 3000 plus 1000 of idle time since the start, which is the 4 s the
        // next check expects.
        activity.findViewById(R.id.wt_pauseResumeButton).performClick();
        Fragment logging = activity.getSupportFragmentManager().findFragmentByTag("LoggingFragment");
        // 4 s on the scale's clock, with the part since the timer's last tick
        assertEquals("00:00:04", ((TimerFragment) logging).getTotalTimeDuration());
        host.idle(1000);
        assertEquals("Resume", text(activity, R.id.wt_pauseResumeButton));
        // The logging zero button appears only while logging is paused.
        assertTrue(activity.findViewById(R.id.wt_loggingZeroButton).isShown());
        host.scale.load = 5.0;
        host.idle(1000);
        activity.findViewById(R.id.wt_loggingZeroButton).performClick();
        host.idle(1000);
        // The zero click's command is the last write to the scale, starting with 'Z'.
        assertEquals('Z', (char) last(host.scale.getWrites())[0]);
        // resumed: another 1 lb on top of the frozen amount
        activity.findViewById(R.id.wt_pauseResumeButton).performClick();
        // The scale was zeroed at 5.0, so 6.0 adds 1 lb.
        host.scale.load = 6.0;
        host.idle(1000);
        activity.findViewById(R.id.wt_stopLogButton).performClick();
        host.idle(0);
        // the stopped timer thread ends instead of running on for the removed screen
        Field timer = TimerFragment.class.getDeclaredField("mtimerThread");
        timer.setAccessible(true);
        Thread thread = (Thread) timer.get(logging);
        thread.join(2000);
        assertFalse(thread.isAlive());

        Project project = saveAs(host, "Barrel 7");
        // Worked: 1.5 lb before the pause plus 1.0 lb after it is 2.5 lb, or 2 lb 8 oz, stored as
        // 2.08 with the ounces in the hundredths.
        assertEquals(2.08, project.getAmountTransferred(), 1e-9);
        assertEquals(0, project.getAmountTransferredUnit());
        assertTrue(project.getAmountTransferredTime() > 0);
        // The seconds depend on real time, so only the duration's format is checked.
        assertTrue(project.getTimeDuration().matches("00:00:\\d\\d"));
        assertTrue(activity.findViewById(R.id.wt_scaleStartLogButton).isShown());
    }

    @Test
    public void alarmFromMenuToStoredProject() {
        AppHost host = new AppHost();
        host.scale.load = 1.0;
        StatusBarActivity activity = launchConnected(host);

        AlertDialog dialog = openAlarmDialog(host, activity);
        assertTrue(dialog.findViewById(R.id.wt_alarmSetDialogCombinedLbInput).isShown());
        // Under the default display unit the dialog shows the pound field, with ounces as the
        // second unit.
        assertEquals("oz", text(dialog.findViewById(R.id.wt_alarmSetDialogUnitLabel)));
        // 20 oz carries 1 lb, so the set point is 3 lb 4 oz, which the scale holds as 3.25 lb.
        setAlarm(host, dialog, "2", "20");
        // 2 lb 20 oz goes out as 3.04, that is 3 lb 4 oz
        assertEquals(3.25, host.scale.getSetPointLb(), 1e-9);
        assertEquals("3 lb 4.00 oz", text(activity, R.id.wt_alarmSetPointOutput));
        assertShown(activity, R.id.wt_alarmPauseButton, R.id.wt_alarmCancelButton);

        // A load of 4.0 against the starting 1.0 is 3.0 lb moved, 0.25 lb short of the set point.
        host.scale.load = 4.0;
        host.idle(1000);
        // the status label takes turns with the timer, which runs on real time
        assertEquals(AlarmFragment.AlarmFragmentState.AlarmRunningPreAlarm, AlarmFragment.alarmState);
        // the tone plays
        assertTrue(activity.findViewById(R.id.wt_alarmMuteButton).isShown());
        // With the load held still for 6000 of idle time, the state moves on to
        // AlarmRunningLowFlow.
        host.idle(6000);
        assertEquals(AlarmFragment.AlarmFragmentState.AlarmRunningLowFlow, AlarmFragment.alarmState);

        activity.findViewById(R.id.wt_alarmPauseButton).performClick();
        host.idle(1000);
        assertEquals("Alarm paused", text(activity, R.id.wt_alarmSectionLabel));
        // A paused alarm swaps its pause button for zero and unpause.
        assertShown(activity, R.id.wt_alarmZeroButton, R.id.wt_alarmUnpauseButton, R.id.wt_alarmCancelButton);
        activity.findViewById(R.id.wt_alarmUnpauseButton).performClick();
        host.idle(1000);
        assertShown(activity, R.id.wt_alarmPauseButton, R.id.wt_alarmCancelButton);

        // 3.3 lb moved passes the 3.25 lb set point, which completes the alarm.
        host.scale.load = 4.3;
        host.idle(1000);
        assertEquals("Alarm complete", text(activity, R.id.wt_alarmStatusLabel));
        assertShown(activity, R.id.wt_alarmExitButton, R.id.wt_alarmMuteButton);
        activity.findViewById(R.id.wt_alarmMuteButton).performClick();
        host.idle(0);
        // Muting hides the mute button.
        assertFalse(activity.findViewById(R.id.wt_alarmMuteButton).isShown());

        // Exit opens the save-project dialog that saveAs fills in.
        activity.findViewById(R.id.wt_alarmExitButton).performClick();
        Project project = saveAs(host, "Tank 3");
        // 3.3 lb is 3 lb 4.8 oz
        assertEquals(3.048, project.getAmountTransferred(), 1e-9);
        assertEquals(0, project.getAmountTransferredUnit());
        assertTrue(project.getAmountTransferredTime() > 0);
        assertFalse(host.scale.isAlarmOn());
        assertTrue(activity.findViewById(R.id.wt_scaleStartLogButton).isShown());
    }

    @Test
    public void alarmMenuAndSetDialogRules() {
        AppHost host = new AppHost();
        // No idle time runs after launch, so the menu is checked while the connection is still
        // being made.
        StatusBarActivity activity = launch(host);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // still connecting
        assertFalse(menu.findItem(R.id.wt_menuStartAlarm).isEnabled());
        host.idle(2000);
        assertTrue(menu.findItem(R.id.wt_menuStartAlarm).isEnabled());

        // lb+oz: a lone sign in the ounces is refused
        for (String sign : new String[]{".", ",", "-"}) {
            ShadowToast.reset();
            setAlarm(host, openAlarmDialog(host, activity), "1", sign);
            assertEquals("Set Alarm Amount", ShadowToast.getTextOfLatestToast());
        }
        // Refused amounts write nothing to the scale and leave the home screen in place.
        assertEquals(0, host.scale.getWrites().size());
        assertTrue(activity.findViewById(R.id.wt_scaleStartLogButton).isShown());

        // ounces: one field, rounded to a quarter
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("displayUnit", "oz").commit();
        AlertDialog dialog = openAlarmDialog(host, activity);
        assertFalse(dialog.findViewById(R.id.wt_alarmSetDialogCombinedLbInput).isShown());
        setAlarm(host, dialog, "", "10.3");
        // Worked: 10.3 oz rounds to 10.25 oz, and 10.25 / 16 = 0.640625 lb is sent.
        assertEquals(10.25 / 16, host.scale.getSetPointLb(), 1e-9);
        // alarm mode
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.wt_menuStartAlarm).isEnabled());
    }

    @Test
    public void alarmCancelExitsToHomeWithoutSaving() {
        AppHost host = new AppHost();
        StatusBarActivity activity = launchConnected(host);
        // An empty ounce field is accepted with a whole-pound amount.
        setAlarm(host, openAlarmDialog(host, activity), "5", "");

        activity.findViewById(R.id.wt_alarmCancelButton).performClick();
        host.idle(1000);
        assertEquals("Alarm cancelled", text(activity, R.id.wt_alarmStatusLabel));
        assertShown(activity, R.id.wt_alarmExitButton);
        assertFalse(activity.findViewById(R.id.wt_alarmPauseButton).isShown());
        // The reset makes the null check below show that exit opens no save dialog after a cancel.
        ShadowDialog.reset();
        activity.findViewById(R.id.wt_alarmExitButton).performClick();
        host.idle(1000);
        assertFalse(host.scale.isAlarmOn());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.wt_scaleStartLogButton).isShown());
    }

    @Test
    public void recreatedScreenReconnectsAndKeepsTheAlarm() {
        AppHost host = new AppHost();
        launchConnected(host);
        // a change such as the language recreates the screen
        mApp.recreate();
        host.idle(1000);
        // The link is dropped after recreation, so the reconnect is made by the new screen.
        host.scale.dropLink();
        host.idle(2000);
        assertTrue(host.scale.isConnected());
        setAlarm(host, openAlarmDialog(host, mApp.get()), "5", "");
        assertShown(mApp.get(), R.id.wt_alarmPauseButton, R.id.wt_alarmCancelButton);
        // the alarm screen comes back before the service is handed to it
        mApp.recreate();
        host.idle(1000);
        // The alarm is still on at the scale after the screen is recreated during the alarm.
        assertTrue(host.scale.isAlarmOn());
    }

    @Test
    public void droppedLinkRestoresLoggingScreen() {
        AppHost host = new AppHost();
        StatusBarActivity activity = launchConnected(host);
        activity.findViewById(R.id.wt_scaleStartLogButton).performClick();
        host.idle(1000);

        host.scale.dropLink();
        host.idle(0);
        // Right after the drop the logging screen is gone; the reconnect brings it back in place
        // of the home screen.
        assertNull(activity.findViewById(R.id.wt_stopLogButton));
        host.idle(2000);
        assertTrue(host.scale.isConnected());
        assertTrue(activity.findViewById(R.id.wt_stopLogButton).isShown());
        assertNull(activity.findViewById(R.id.wt_scaleStartLogButton));
    }

    /** Starts the app with the stand-in as the last scale, which it then connects to. */
    private StatusBarActivity launch(AppHost host) {
        // The scale must be remembered before launch so that the app reconnects to it on start.
        host.rememberScale();
        mApp = host.launch();
        return mApp.get();
    }

    private StatusBarActivity launchConnected(AppHost host) {
        StatusBarActivity activity = launch(host);
        host.idle(2000);
        // Fails here when the connection has not reached state 2, so a later failure is not blamed
        // on the flow under test.
        assertEquals(2, host.binder().getState());
        return activity;
    }

    private static AlertDialog openAlarmDialog(AppHost host, StatusBarActivity activity) {
        // The click posts the dialog, and idle(0) shows it so that it is the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.wt_menuStartAlarm);
        host.idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Both fields are filled even when the pound field is hidden in ounce mode, where the ounce
     * test passes it an empty string.
     */
    private static void setAlarm(AppHost host, AlertDialog dialog, String lb, String oz) {
        ((EditText) dialog.findViewById(R.id.wt_alarmSetDialogCombinedLbInput)).setText(lb);
        ((EditText) dialog.findViewById(R.id.wt_alarmSetDialogUnitInput)).setText(oz);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle time lets the set point reach the scale before the caller reads it.
        host.idle(1000);
    }

    /** Types the name into the open save-project dialog, saves, and reads the stored project. */
    private static Project saveAs(AppHost host, String name) {
        // Runs posted work so that the save dialog is showing before it is read.
        host.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.wt_projectEditInput)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(1000);
        List<Project> projects = DBHelper.getInstance(host.app).getProjects();
        assertEquals(1, projects.size());
        assertEquals(name, projects.get(0).getName());
        return projects.get(0);
    }

    private static void assertShown(Activity activity, int... ids) {
        // The view's resource name is used as the failure message, to tell which button was
        // hidden.
        for (int id : ids)
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, because get(-1) is out of range.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
