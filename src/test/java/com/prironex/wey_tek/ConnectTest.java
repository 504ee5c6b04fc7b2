/*
 * Robolectric tests for connecting from StatusBarActivity. A click on the connect button starts
 * DeviceListActivity for a result, or first asks for Bluetooth to be enabled when the adapter is
 * off. The test builds the list activity from the started intent, drives it, and passes its result
 * back into the main activity with receiveResult. After idle time it checks whether the scale
 * connected and which buttons are shown.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prironex.wey_tek.bluetooth.BluetoothConnection;
import com.prironex.wey_tek.bluetooth.DeviceListActivity;
import com.prironex.wey_tek.stubs.StandInScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectListsTheScaleOnceAndATapConnectsToIt() {
        AppHost host = new AppHost();
        StatusBarActivity activity = host.launch().get();
        activity.findViewById(R.id.wt_scaleConnectButton).performClick();

        // The connect click only queues a start-for-result; the list is built from that same
        // intent so it sees the same extras.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothConnection.REQUEST_CONNECT_DEVICE, request.requestCode);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        // the scale advertises on every tick; it is listed once
        host.idle(3 * StandInScale.TICK_MS);
        // The device ListView is looked up as the first child of the content view, so this depends
        // on the list layout keeping it at index 0.
        ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, devices.getCount());
        // Each row's text is the name, a newline, then the address.
        assertEquals(StandInScale.NAME + "\n" + StandInScale.ADDRESS, devices.getItemAtPosition(0));

        shadowOf(devices).performItemClick(0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list's result intent is handed to the main activity by hand, as the system would
        // deliver it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        host.idle(1000);

        assertTrue(host.scale.isConnected());
        // The zero and start-log buttons appear only once the home screen is connected.
        assertTrue(activity.findViewById(R.id.wt_scaleZeroButton).isShown());
        assertTrue(activity.findViewById(R.id.wt_scaleStartLogButton).isShown());
    }

    @Test
    public void bluetoothOffIsEnabledFirstAndBackInTheListConnectsNothing() {
        AppHost host = new AppHost();
        // Turning the adapter off before launch makes the connect click ask to enable Bluetooth
        // before it opens the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StatusBarActivity activity = host.launch().get();
        activity.findViewById(R.id.wt_scaleConnectButton).performClick();

        IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(BluetoothConnection.REQUEST_ENABLE_BT, enable.requestCode);
        // The adapter is switched on before RESULT_OK is delivered, as enabling would do, so the
        // next request is the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        // Back in the list: no scale, the scan stops and the connect screen stays
        ActivityController<DeviceListActivity> list =
                Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        list.get().onBackPressed();
        list.pause();
        // Once the list is paused after Back, no scan callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Back without a pick ends the list with RESULT_CANCELED, and the main screen stays
        // unconnected.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list.get()).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(list.get()).getResultIntent());
        host.idle(1000);

        assertFalse(host.scale.isConnected());
        assertTrue(activity.findViewById(R.id.wt_scaleConnectButton).isShown());

        // Bluetooth switched off while the list scans, on a phone that does not scan with it off:
        // leaving the list stops nothing
        list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        // These settings leave scanning unavailable before the pause; with no assertion after it,
        // the case passes as long as pausing the list does not throw.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        list.pause();
    }
}
