/*
 * Defines the base for BLE scanners. start stores the listener and then calls the subclass's
 * startScan; stop calls stopScan and then clears the listener. Subclasses use getBluetoothAdapter
 * and pass each device found to mListener.
 */
package com.prironex.wey_tek.bluetooth.lescanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Scans for BLE devices and hands each one found to a listener.
 */
public abstract class BluetoothLEScanner {

  public interface OnLeScanListener {
    void onLeScan(BluetoothDevice device);
  }

  /**
   * Set only between start and stop. Subclasses must allow for it being null after stop.
   */
  protected OnLeScanListener mListener;
  private final BluetoothAdapter mBluetoothAdapter;

  public BluetoothLEScanner(Context context) {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Stays null when there is no Bluetooth system service, so subclasses must check it before
    // scanning.
    mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
  }

  protected BluetoothAdapter getBluetoothAdapter() {
    return mBluetoothAdapter;
  }

  public void start(OnLeScanListener listener) {
    // The listener is stored before the scan starts, so even the first result finds it.
    mListener = listener;
    startScan();
  }

  public void stop() {
    stopScan();
    // Cleared after stopScan, so results still arriving see null rather than the old listener.
    mListener = null;
  }

  protected abstract void startScan();

  protected abstract void stopScan();
}
