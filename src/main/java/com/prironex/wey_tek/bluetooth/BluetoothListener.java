/*
 * Base for receivers of Bluetooth events: every callback has an empty body, so a subclass
 * overrides only the events it needs. BluetoothHandler calls them on its own thread, for each
 * registered instance in registration order.
 */
package com.prironex.wey_tek.bluetooth;

public abstract class BluetoothListener {
	public void onStateChanged(int state) {
		
	}
	
	public void onReadWeight(int alarmStatus, double weight, int weightScaling, boolean isNegative, boolean overCapacity) {
		
	}
	public void onReadAlarmSetPoint(double weight, int weightScaling) {
		
	}
	public void onReadAlarmPreviousTransferred(double weight, int weightScaling) {
		
	}
	public void onReadAlarmAmountTransferred(int alarmStatus, double weight, int weightScaling, boolean overCapacity) {
		
	}

    public void onReadScaleInformation(int calibrationStatus, String scaleVersion, boolean isModuleEnabled, int weightScaling) {

    }

    public void onReadDisconnect() {

    }

    /**
     * BluetoothHandler calls this only for 'x' packets, with alarmStatus 0 and the reading rounded
     * to a whole number.
     */
    public void onReadRawCalibration(int alarmStatus, double weight, int weightScaling, boolean overCapacity) {

    }
    /**
     * Called only when the status differs from the last one sent, or after a reset.
     */
    public void onReadBatteryStatus(int status) {
		
	}
	
	public void onReadTestModeWeight(byte[] msg) {
		
	}
	
	public void onReadTestModeRaw(byte[] msg) {
		
	}
	
	public void onDeviceConnected(String deviceName, String deviceAddress) {
		
	}
	
	public void onScaleModeChanged(Scale scale, int oldMode, int newMode) {
		
	}
	
	public void onScaleAlarmStatusChanged(Scale scale, int oldAlarmStatus, int newAlarmStatus) {
		
	}
	
	public void onScaleWeightChanged(Scale scale, double weight, int weightScaling) {
		
	}

	/**
	 * BluetoothHandler passes isAcd as true in every call.
	 */
	public void onCalibrationValue(int adcValue, boolean isAcd) {
		
	}
	public void onToast(int toastCode, int arg) {
		
	}

	public void onAudibleAlarmStarted() {
		
	}

	public void onAudibleAlarmStopped() {
		
	}
}
