/*
 * Holds the last known state of one connected scale: weight, alarm set point and transferred
 * amount per unit, plus calibration, battery, over-capacity and module flags. Package-level
 * setters receive the values, and the two data setters, setWeightZeroed and
 * setAlarmAmountTransferred, derive the mode from the alarm bits and the module flag. Mode and
 * alarm status changes are reported to the one listener given at construction, only when the value
 * really changes. The firmware version is static, so every Scale shares it.
 */
package com.prironex.wey_tek.bluetooth;

import android.bluetooth.BluetoothDevice;

public class Scale {
    public static final int MODE_TEST = 0;
    public static final int MODE_ALARM = 1;
    public static final int MODE_CHARGE = 2;

    /**
     * Each alarm status is a single bit from 8 to 128, so one int can hold several at once; bits
     * 1, 2 and 4 carry none of these flags.
     */
    public static final int ALARM_STATUS_LOW_FLOW = 8;
    public static final int ALARM_STATUS_PRE_ALARM = 16;
    public static final int ALARM_STATUS_COMPLETE = 32;
    public static final int ALARM_STATUS_CANCELED = 64;
    public static final int ALARM_STATUS_PAUSED = 128;
    public interface OnStateChangedListener {
        void onWeightChanged(Scale sender, int unit);
        void onModeChanged(Scale sender, int oldMode, int newMode);
        void onAlarmStatusChanged(Scale sender, int oldAlarmStatus, int newAlarmStatus);
    }

    /**
     * True when the two values share at least one set bit: check 24 (low flow plus pre-alarm)
     * gives true against 16 and false against 32.
     */
    public static boolean checkAlarmStatus(int check, int alarmStatus) {
        return (check & alarmStatus) != 0;
    }
    /**
     * Masks against all five flags combined (248), so a status of 0, or one using only bits 1, 2
     * and 4, counts as no alarm and setWeightZeroed turns it into MODE_TEST.
     */
    public static boolean hasAlarmStatus (int check) {
        return checkAlarmStatus(check, ALARM_STATUS_LOW_FLOW|ALARM_STATUS_PRE_ALARM|ALARM_STATUS_COMPLETE|ALARM_STATUS_CANCELED|ALARM_STATUS_PAUSED);
    }

    //units
    public static final int UNIT_POUNDS_AND_OUNCES = 0;
    /**
     * Units index the four-slot arrays below, so any unit outside 0..3 makes the matching getter
     * or setter throw ArrayIndexOutOfBoundsException.
     */
    public static final int UNIT_POUNDS = 1;
    public static final int UNIT_OUNCES = 2;
    public static final int UNIT_KILOGRAMS = 3;

    //calibration
    public static final int CALIBRATION_ERROR = 0;
    public static final int CALIBRATION_NEVER_CALIBRATED = 1;
    public static final int CALIBRATION_GOOD = 2;

    private BluetoothDevice mConnectedDevice;
    private final OnStateChangedListener mOnStateChangedListener;

    /**
     * Static, so a value set through any path is what every Scale object returns, including ones
     * created later.
     */
    private static String sFirmwareVersion = "";
    private int mCalibrationStatus = CALIBRATION_GOOD;
    private int mBatteryStatus = 0;
    /**
     * One slot per unit constant; a reading updates only the slot of its own unit, and the other
     * slots keep their older values.
     */
    private double[] mWeight = new double[4];
    private int mMode = MODE_TEST;
    private int mAlarmStatus;
    private double[] mAlarmSetPoint = new double[4];
    private int mAlarmSetPointUnit;
    private long mAlarmAmountTransferredTime;
    private double[] mAlarmAmountTransferred = new double[4];
    private int mAlarmAmountTransferredUnit;
    private boolean mModuleAvailable;
    private boolean mIsOverCapacity;

    Scale(BluetoothDevice connectedDevice, OnStateChangedListener onStateChangedListener) {
        mConnectedDevice = connectedDevice;
        mOnStateChangedListener = onStateChangedListener;
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    //region firmwareVersion
    public static String getFirmwareVersion() {
        return sFirmwareVersion;
    }
    static void setFirmwareVersion(String firmwareVersion) {
        sFirmwareVersion = firmwareVersion;
    }
    //endregion

    //region calibrationStatus
    public int getCalibrationStatus() {
        return mCalibrationStatus;
    }
    void setCalibrationStatus(int status) {
        mCalibrationStatus = status;
    }
    //endregion

    //region batteryStatus
    public int getBatteryStatus() {
        return mBatteryStatus;
    }
    void setBatteryStatus(int batteryStatus) {
        mBatteryStatus = batteryStatus;
    }
    //endregion

    //region weight
    public double getWeightZeroed(int unit) {
        return mWeight[unit];
    }

    void setWeightZeroed(double weightZeroed, int unit, boolean exceeded, int alarmStatus) {
        // A reading of 2.5 with exceeded set is stored as -2.5. Status 0 then gives MODE_TEST,
        // while status 16 gives MODE_CHARGE when the module is available and MODE_ALARM otherwise.
        // Mode is reported first and alarm status second, and the weight callback comes last, so
        // it already sees both new values.
        mWeight[unit] = exceeded ? -weightZeroed : weightZeroed;
        if (!Scale.hasAlarmStatus(alarmStatus))
            setMode(Scale.MODE_TEST);
        else
            setMode(mModuleAvailable ? Scale.MODE_CHARGE : Scale.MODE_ALARM);
        setAlarmStatus(alarmStatus);
        mOnStateChangedListener.onWeightChanged(this, unit);
    }
    //endregion

    //region mode, alarmStatus and alarmSetPoint
    public int getMode() {
        return mMode;
    }
    private void setMode(int mode) {
        if (mode == mMode)
            return;
        // The listener runs before the field is assigned, so getMode() inside onModeChanged still
        // returns the old mode; the same order holds for alarm status below.
        mOnStateChangedListener.onModeChanged(this, mMode, mode);
        mMode = mode;
    }

    public int getAlarmStatus() {
        return mAlarmStatus;
    }
    private void setAlarmStatus(int alarmStatus) {
        if (alarmStatus == mAlarmStatus)
            return;
        mOnStateChangedListener.onAlarmStatusChanged(this, mAlarmStatus, alarmStatus);
        mAlarmStatus = alarmStatus;
    }

    public double getAlarmSetPoint(int unit) {
        return mAlarmSetPoint[unit];
    }
    public int getAlarmSetPointUnit() {
        return mAlarmSetPointUnit;
    }

    void setAlarmSetPoint(double alarmSetPoint, int unit) {
        mAlarmSetPoint[unit] = alarmSetPoint;
        // The unit of the last write is kept, telling readers which array slot holds the current
        // set point.
        mAlarmSetPointUnit = unit;
    }
    //endregion

    //region Alarm Amount Transferred
    public long getAlarmAmountTransferredTime() {
        return mAlarmAmountTransferredTime;
    }
    public void setAlarmAmountTransferredTime(long alarmAmountTransferredTime) {
        mAlarmAmountTransferredTime = alarmAmountTransferredTime;
    }

    public double getAlarmAmountTransferred (int unit) {
        return mAlarmAmountTransferred[unit];
    }
    public int getAlarmAmountTransferredUnit() {
        return mAlarmAmountTransferredUnit;
    }
    public boolean isOverCapacity() {return mIsOverCapacity;}

    /**
     * Unlike setWeightZeroed, this always switches to charge or alarm mode whatever the alarm bits
     * are. It reports alarm status before mode and sends no weight callback.
     */
    void setAlarmAmountTransferred(double alarmAmountTransferred, int unit, int alarmStatus) {
        mAlarmAmountTransferred[unit] = alarmAmountTransferred;
        mAlarmAmountTransferredUnit = unit;
        setAlarmStatus(alarmStatus);
        setMode(mModuleAvailable ? Scale.MODE_CHARGE : Scale.MODE_ALARM);
    }
    //endregion

    void setAlarmPreviousTransferred(double alarmAmountTransferred, int unit) {
        mAlarmAmountTransferred[unit] = alarmAmountTransferred;
        mAlarmAmountTransferredUnit = unit;
    }
    //module
    void setModuleAvailable(boolean moduleAvailable) {
        // Read only the next time a mode is derived; changing it alone does not change the current
        // mode.
        mModuleAvailable = moduleAvailable;
    }
    void setIsOverCapacity(boolean isOverCapacity) {mIsOverCapacity = isOverCapacity;}
}
