/*
 * Static helpers that start and stop the Bluetooth service and ask the user to pick a device,
 * first asking to switch Bluetooth on when it is off. The request codes tag startActivityForResult
 * calls so the caller's onActivityResult can tell the replies apart.
 */
package com.prironex.wey_tek.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.Fragment;

public class BluetoothConnection {
	
	 // BluetoothConnection Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 0;
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_DISCONNECT = 2;
    
    /**
	 * Returns {@code true} if the device has a bluetooth adapter and it is
	 * enabled.
	 */
	public static boolean isAdapterEnabled() {
		// getDefaultAdapter gives null on devices without Bluetooth, which counts here as not
		// enabled.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null && adapter.isEnabled())
			return true;

		return false;
	}
	
	public static ComponentName startBluetoothService(Context context, String deviceAddress) {
		Intent serverIntent = new Intent(context, BluetoothService.class);
		serverIntent.putExtra("device_address", deviceAddress);
        // From API level O a background start needs startForegroundService, after which the
        // service has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getApplicationContext().startForegroundService(serverIntent);
        } else {
            return context.getApplicationContext().startService(serverIntent);
        }
	}

	public static boolean stopBluetoothService(Context context) {
		return context.getApplicationContext().stopService(new Intent(context, BluetoothService.class));
	}
	
	public static void requestConnectDevice(Activity activity) {
		if (isAdapterEnabled()) {
			Intent serverIntent = new Intent(activity, DeviceListActivity.class);
			activity.startActivityForResult(serverIntent, BluetoothConnection.REQUEST_CONNECT_DEVICE);
		} else {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableIntent, BluetoothConnection.REQUEST_ENABLE_BT);
		}
	}
	
	public static void requestConnectDevice(Fragment fragment) {
		// Results go to the host activity, not the fragment, and the fragment must be attached for
		// getActivity to return it.
		requestConnectDevice(fragment.getActivity());
	}

	private BluetoothConnection() {
	}
}
