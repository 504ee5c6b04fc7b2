/*
 * Robolectric tests for AcdActivity opened in calibration mode. The @Before step remembers the
 * scale, launches the screen with the isCalibrationScreen extra and idles so the screen can
 * reconnect. Each test then clicks the capture or cancel button and changes host.scale.load or
 * host.scale.rawOverride. It checks the screen's labels, the raw mode and the bytes the scale
 * received. A full calibration takes a low point and then a high point, and each point is sent as
 * its own HexUtils.conversionForCalibration write.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.prironex.wey_tek.bluetooth.PacketInfo;
import com.prironex.wey_tek.helper.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * Rebuilt for every test by openCalibrationScreen; activity is the controller's instance, so
     * it is still the screen under test after the pause/restart cycle in the first test.
     */
    private AppHost host;
    private ActivityController<AcdActivity> screen;
    private AcdActivity activity;

    /** Opens the calibration screen, which reconnects to the stand-in, the last scale used. */
    @Before
    public void openCalibrationScreen() {
        host = new AppHost();
        host.rememberScale();
        screen = host.launch(AcdActivity.class, calibrationIntent());
        activity = screen.get();
        // Gives the reconnect to the remembered scale idle time to finish before any test body
        // runs.
        host.idle(1000);
    }

    private Intent calibrationIntent() {
        // The same intent serves the @Before launch and the test that builds a second screen
        // without AppHost.launch.
        return new Intent(host.app, AcdActivity.class).putExtra("isCalibrationScreen", true);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /** Clicks the capture button and lets the scale send enough readings for a point. */
    private void capture() {
        view(R.id.wt_scaleConnectButton).performClick();
        host.idle(3000);
    }

    @Test
    public void lowThenHighPointCompletesCalibration() {
        // The calibration screen skips the usual flow: it is connected with the Bluetooth icon up,
        // and neither the home fragment nor the connect fragment is ever added.
        assertTrue(host.scale.isConnected());
        assertTrue(activity.findViewById(R.id.wt_statusBarBluetoothStateIcon).isShown());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HomeFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ConnectFragment"));

        capture();
        // The first capture is the low point; the high point needs no second click, only a load.
        assertEquals("Capture 0", view(R.id.scaleCombinedOzLabel).getText().toString());
        // the screen goes to the background and back: it binds and listens once again
        screen.pause().stop();
        screen.restart().resume();
        host.idle(0);
        // A count of exactly 1 checks that binding again on resume does not leave a second
        // connection registered for the same activity.
        assertEquals(1, Collections.frequency(shadowOf(host.app).getBoundServiceConnections(), activity));
        // a load on the scale starts the high point by itself
        host.scale.load = 50;
        host.idle(4000);

        assertEquals("ADC 40000", view(R.id.scaleCombinedOzOutput1).getText().toString());
        assertEquals("Calibration completed", view(R.id.scaleCombinedLbLabel).getText().toString());
        // Worked order: the low point goes out first as 20000 counts tagged "31", then the high
        // point as 40000 tagged "32".
        List<byte[]> writes = host.scale.getCalibrationWrites();
        assertEquals(2, writes.size());
        assertArrayEquals(HexUtils.conversionForCalibration(20000, "31"), writes.get(0));
        assertArrayEquals(HexUtils.conversionForCalibration(40000, "32"), writes.get(1));
        // the scale's 'R' was answered with exit calibration
        assertFalse(host.scale.isRawMode());
        // The exit-calibration command must be the final write, after both calibration writes.
        assertEquals(PacketInfo.COMMAND_EXIT_CALIBRATION, host.scale.getWrites().get(host.scale.getWrites().size() - 1)[0]);
    }

    @Test
    public void outOfRangePointShowsRetryAndIsTakenAgain() {
        TextView output = view(R.id.scaleCombinedOzOutput1);
        TextView button = view(R.id.wt_scaleConnectButton);
        // the empty scale reads no counts
        host.scale.rawOverride = 0;
        capture();
        // With the reading forced to zero counts, the low point is rejected.
        assertEquals("Out of range", output.getText().toString());
        assertEquals("Retry", button.getText().toString());
        // A rejected point writes nothing to the scale and leaves the button enabled for another
        // try.
        assertTrue(button.isEnabled() && host.scale.getCalibrationWrites().isEmpty());

        // Clearing the override returns to the scale's own load-based readings.
        host.scale.rawOverride = null;
        capture();
        assertEquals("Capture 0", view(R.id.scaleCombinedOzLabel).getText().toString());
        // a load that reads fewer counts than the empty scale
        host.scale.load = 50;
        host.scale.rawOverride = 10000;
        host.idle(4000);
        // The automatic high capture fails like a manual one: the output stays visible and the
        // button stays enabled.
        assertTrue(output.isShown() && button.isEnabled());
        assertEquals("Out of range", output.getText().toString());

        host.scale.rawOverride = null;
        capture();
        assertEquals("ADC 40000", output.getText().toString());
        // Two writes in all after a retry of each point: rejected attempts add none.
        assertEquals(2, host.scale.getCalibrationWrites().size());
    }

    @Test
    public void cancelBeforeTheScaleIsBoundClosesTheScreen() {
        // No host.idle runs before the click, so cancel is pressed before the scale connection is
        // bound.
        ActivityController<AcdActivity> fresh = Robolectric.buildActivity(AcdActivity.class, calibrationIntent()).setup();
        fresh.get().findViewById(R.id.wt_scaleCancelButton).performClick();
        assertTrue(fresh.get().isFinishing());
        // This second controller sits outside the @Before screen, so the test drives it to destroy
        // itself.
        fresh.pause().stop().destroy();
    }

    @Test
    public void cancelEndsCalibrationAndClosesTheScreen() {
        // One capture click is enough to put the scale into raw mode, which the cancel below must
        // undo.
        view(R.id.wt_scaleConnectButton).performClick();
        // raw readings, not weights, keep the status bar's over capacity up to date
        host.scale.load = 300;
        host.idle(1000);
        assertTrue(host.scale.isRawMode());
        assertTrue(view(R.id.wt_statusBarOverCapacityLabel).isShown());

        view(R.id.wt_scaleCancelButton).performClick();
        assertFalse(host.scale.isRawMode());
        assertTrue(activity.isFinishing());
        // Cancel also clears the static list of low values, so no low point is left behind for the
        // next calibration.
        assertTrue(PacketInfo.calibbratedLowValueList.isEmpty());
    }
}
