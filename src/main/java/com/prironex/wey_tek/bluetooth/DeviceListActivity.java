/*
 * Lists BLE devices found while the screen is visible and returns the tapped device's address to
 * the caller. The scan runs from onResume to onPause. Each result is posted to the UI thread, and
 * an address already listed is skipped. mAddresses and the adapter rows share the same indexes, so
 * a tapped row's position picks its address. The result is RESULT_CANCELED unless a row is tapped.
 */
package com.prironex.wey_tek.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.lescanner.BluetoothLEScanner;
import com.prironex.wey_tek.bluetooth.lescanner.BluetoothLEScannerForLollipop;

import java.util.ArrayList;

/**
 * Lists the BLE devices found while it is open; a tap returns the device's address.
 */
public class DeviceListActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothLEScanner mScanner;
    /**
     * mAddresses holds the address for each row of mDevicesAdapter, at the same index.
     */
    private final ArrayList<String> mAddresses = new ArrayList<>();
    private ArrayAdapter<String> mDevicesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wt_deviceListTitle);
        // Back leaves without a device.
        setResult(Activity.RESULT_CANCELED);

        mDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView deviceList = new ListView(this);
        deviceList.setAdapter(mDevicesAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped before finishing, so no more results reach this closing
                // screen.
                mScanner.stop();
                Intent data = new Intent();
                // A row's position indexes mAddresses, because both lists only grow, in the same
                // order.
                data.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        setContentView(deviceList);
        // The scanner is made once here; onResume and onPause only start and stop it.
        mScanner = new BluetoothLEScannerForLollipop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan restarts each time the screen comes back into view. Devices already found stay
        // in the list.
        mScanner.start(new BluetoothLEScanner.OnLeScanListener() {
            @Override
            public void onLeScan(final BluetoothDevice device) {
                // Scan results can arrive off the main thread, and the adapter must be changed on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addDevice(device);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        mScanner.stop();
        super.onPause();
    }

    private void addDevice(BluetoothDevice device) {
        // Each device is listed once, however often it advertises.
        if (mAddresses.contains(device.getAddress()))
            return;
        mAddresses.add(device.getAddress());
        String name = device.getName();
        // For example, a device named "Scale" shows as "Scale", a line break, then its address; an
        // unnamed device shows only its address.
        mDevicesAdapter.add((name != null ? name + "\n" : "") + device.getAddress());
    }
}
