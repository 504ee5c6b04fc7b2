package com.prironex.wey_tek.bluetooth;

/**
 * Every callback is an empty default, so subclasses override only what they need. All are called
 * from BluetoothHandler.handleMessage on that handler's looper thread, in registration order.
 */
public abstract class BluetoothListener {
	public void onStateChanged(int state) {
		
	}
	
	public void onReadWeight(int alarmStatus, double weight, int weightScaling, boolean isNegative, boolean overCapacity) {
		
	}
	public void onReadAlarmSetPoint(double weight, int weightScaling) {
		
	}
	public void onReadAlarmPreviousTransferred(double weight, int weightScaling) {
		
	}
	public void onReadAlarmAmountTransferred(int alarmHighStatus, double weight, int weightScaling, boolean overCapacity) {
		
	}

    public void onReadScaleInformation(int calibrationStatus, String scaleVersion, boolean isModuleEnabled, int weightScaling) {

    }

    public void onReadDisconnect() {

    }

    public void onReadRawCalibration(int alarmStatus, double weight, int weightScaling, boolean overCapacity) {

    }
    public void onReadBatteryStatus(int status) {
		
	}
	
	public void onReadTestModeWeight(byte[] msg) {
		
	}
	
	public void onReadTestModeRaw(byte[] msg) {
		
	}
	
	public void onDeviceConnected(String deviceName, String deviceAddress) {
		
	}
	
	public void onScaleModeChanged(Scale scale, int weightScaling, int weightUpdateRate) {
		
	}
	
	public void onScaleAlarmStatusChanged(Scale scale, int highAlarm, int lowAlarm) {
		
	}
	
	public void onScaleWeightChanged(Scale scale, double weight, int weightScaling) {
		
	}

	public void onCalibrationValue(int i, boolean b) {
		
	}
	public void onToast(int toastCode, int arg) {
		
	}

	public void onAudibleAlarmStarted() {
		
	}

	public void onAudibleAlarmStopped() {
		
	}
}
