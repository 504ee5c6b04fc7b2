/*
 * Runs Bluetooth LE scans through the Android 5.0+ BluetoothLeScanner on the adapter that the base
 * class provides, and hands the device of each single scan result to the inherited listener.
 * startScan and stopScan use the same mScanCallback instance, because the platform identifies the
 * scan to stop by the callback that started it.
 */
package com.prironex.wey_tek.bluetooth.lescanner;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothLEScannerForLollipop extends BluetoothLEScanner {

  private static final String TAG = BluetoothLEScannerForLollipop.class.getName();

  private ScanSettings mScanSettings;
  /**
   * Nothing ever adds to this list, and an empty filter list asks the platform for results from
   * every advertising device.
   */
  private List<ScanFilter> mScanFilters = new ArrayList<>();

  private ScanCallback mScanCallback = new ScanCallback() {
    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      Log.e(TAG, "Scan failed");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      // Results that arrive while no listener is set are dropped, and batch results below reach
      // only the superclass.
      if (mListener != null) {
        mListener.onLeScan(result.getDevice());
      }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      super.onBatchScanResults(results);
    }
  };

  public BluetoothLEScannerForLollipop(Context context) {
    super(context);
  }

  @Override
  protected void startScan() {
    if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
      ScanSettings.Builder builder = new ScanSettings.Builder();
      // Low latency is the platform's most aggressive scan mode: it finds devices fastest and uses
      // the most power.
      builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
      mScanSettings = builder.build();

      getBluetoothAdapter().getBluetoothLeScanner().startScan(mScanFilters, mScanSettings, mScanCallback);
    }
  }

  @Override
  protected void stopScan() {
    // Like startScan, nothing is done without an adapter that is on: it has no LE scanner then.
    if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled())
      getBluetoothAdapter().getBluetoothLeScanner().stopScan(mScanCallback);
  }
}
