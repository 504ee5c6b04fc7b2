package com.prironex.wey_tek.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.PacketInfo;
import com.prironex.wey_tek.bluetooth.Scale;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the BLE scale, which is a device and is not rebuilt here. It lives on Robolectric's
 * Bluetooth shadows: one named scale with an address that LE scans find, and that offers the
 * scale's GATT service on connectGatt. It answers the app's writes in PacketInfo's layout with its
 * own encoder, from its own state, and while connected sends a packet about every half second on
 * the main looper. Whoever drives it sets the load on the scale; it can drop the link, fall silent,
 * or answer as a device that is not a scale.
 */
public class StandInScale {

    public static final String NAME = "Stand-in scale";
    public static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
    public static final long TICK_MS = 500;

    private static final double KG_PER_LB = 0.45359237;
    // the amount must move by this much (lb) within LOW_FLOW_TICKS ticks, or low flow is set
    private static final double LOW_FLOW_STEP = 0.01;
    private static final int LOW_FLOW_TICKS = 10;
    private static final double CAPACITY_LB = 250;
    private static final int RAW_OFFSET = 20000;
    private static final int RAW_PER_LB = 400;
    // pre-alarm from this share of the set point on
    private static final double PRE_ALARM_SHARE = 0.9;

    //region state that whoever drives the scale may set
    /** Load on the platform in pounds, before zeroing. */
    public double load;
    public int unit = Scale.UNIT_POUNDS_AND_OUNCES;
    public int battery = 3;
    public String firmware = "1.04";
    /** Raw ADC counts: RAW_OFFSET + load * RAW_PER_LB, unless rawOverride is set. */
    public Integer rawOverride;
    public boolean notAScale = false;
    public boolean silent = false;
    //endregion

    private double mZeroOffset;
    // alarm
    private boolean mAlarmOn;
    private double mSetPointLb;
    private int mSetPointUnit;
    private double mAlarmStartLb;
    private boolean mPaused, mCancelled, mComplete, mLowFlow;
    private double mLastAmount;
    private int mStallTicks;
    private boolean mSendSetPoint;
    // calibration
    private boolean mRawMode;
    private final List<byte[]> mCalibrationWrites = new ArrayList<>();

    private final List<byte[]> mWrites = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mConnected;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Puts the scale in range: it advertises to LE scans and accepts GATT connections.
     */
    public StandInScale() {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(NAME);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Every packet the app wrote, oldest first. */
    public List<byte[]> getWrites() {
        return mWrites;
    }

    /** The calibrate commands ('1' low, '2' high) the app wrote. */
    public List<byte[]> getCalibrationWrites() {
        return mCalibrationWrites;
    }

    public boolean isAlarmOn() {
        return mAlarmOn;
    }

    /** The set point of the running alarm, in pounds. */
    public double getSetPointLb() {
        return mSetPointLb;
    }

    public boolean isRawMode() {
        return mRawMode;
    }

    /** Drops the link as a scale going out of range does. */
    public void dropLink() {
        if (mConnected) {
            mConnected = false;
            shadowOf(mGatt).notifyDisconnection(ADDRESS);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        if (!notAScale) {
            BluetoothGattService service = new BluetoothGattService(BluetoothService.SCALE_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mCharacteristic = new BluetoothGattCharacteristic(BluetoothService.SCALE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            mCharacteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothService.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(mCharacteristic);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(mCharacteristic);
        } else {
            // any other device: a service that is not the scale's
            shadowGatt.addDiscoverableService(new BluetoothGattService(
                    java.util.UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mConnected = newState == BluetoothProfile.STATE_CONNECTED;
                mAppCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mAppCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mAppCallback.onDescriptorWrite(g, descriptor, status);
                // notifications on: the scale introduces itself
                notifyApp(informationPacket());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mAppCallback.onCharacteristicWrite(g, c, status);
                onWrite(c.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                mAppCallback.onCharacteristicChanged(g, c, value);
            }
        });
        // the link comes up a moment later, as a real one does
        mHandler.postDelayed(() -> shadowOf(gatt).notifyConnection(ADDRESS), 100);
    }

    private void tick() {
        if (!mConnected) {
            advertise();
            return;
        }
        if (silent || mCharacteristic == null)
            return;
        if (mRawMode) {
            notifyApp(packet('x', number(rawOverride != null ? rawOverride : Math.round(RAW_OFFSET + load * RAW_PER_LB)), 0));
        } else if (mAlarmOn) {
            if (mSendSetPoint) {
                notifyApp(packet('L', number(inUnit(mSetPointLb, unit)), 0));
                mSendSetPoint = false;
            }
            double amount = Math.abs(net() - mAlarmStartLb);
            updateAlarm(amount);
            notifyApp(packet('T', number(inUnit(amount, unit)), alarmStatus(amount)));
        } else {
            notifyApp(packet('W', number(inUnit(net(), unit)), 0));
        }
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null)
            return;
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(new byte[0]), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void updateAlarm(double amount) {
        if (mPaused || mCancelled || mComplete)
            return;
        if (amount >= mSetPointLb) {
            mComplete = true;
            mLowFlow = false;
            return;
        }
        // low flow while the amount stalls; it clears as soon as it moves again
        if (Math.abs(amount - mLastAmount) >= LOW_FLOW_STEP) {
            mLastAmount = amount;
            mStallTicks = 0;
            mLowFlow = false;
        } else if (++mStallTicks >= LOW_FLOW_TICKS) {
            mLowFlow = true;
        }
    }

    private int alarmStatus(double amount) {
        if (mCancelled)
            return Scale.ALARM_STATUS_CANCELED;
        if (mComplete)
            return Scale.ALARM_STATUS_COMPLETE;
        int status = mPaused ? Scale.ALARM_STATUS_PAUSED : 0;
        // a paused scale reports paused alone, as it does for low flow
        if (amount >= PRE_ALARM_SHARE * mSetPointLb && !mPaused)
            status |= Scale.ALARM_STATUS_PRE_ALARM;
        if (mLowFlow && !mPaused)
            status |= Scale.ALARM_STATUS_LOW_FLOW;
        return status;
    }

    private void onWrite(byte[] packet) {
        mWrites.add(packet.clone());
        switch ((char) packet[0]) {
            case PacketInfo.COMMAND_ZERO:
                mZeroOffset = load;
                break;
            case PacketInfo.COMMAND_UNIT:
                unit = packet[1];
                break;
            case PacketInfo.COMMAND_START_ALARM:
                mSetPointUnit = packet[1];
                mSetPointLb = toLb(decode(packet, 2), mSetPointUnit);
                mAlarmStartLb = net();
                mAlarmOn = true;
                mPaused = mCancelled = mComplete = mLowFlow = false;
                mLastAmount = 0;
                mStallTicks = 0;
                mSendSetPoint = true;
                break;
            case PacketInfo.COMMAND_PAUSE_ALARM:
                mPaused = true;
                break;
            case PacketInfo.COMMAND_UNPAUSE_ALARM:
                mPaused = false;
                mStallTicks = 0;
                break;
            case PacketInfo.COMMAND_CANCEL_ALARM:
                mCancelled = true;
                break;
            case PacketInfo.COMMAND_EXIT_ALARM:
                mAlarmOn = false;
                break;
            case PacketInfo.COMMAND_ACCEPT_CALIBRATION:
                mRawMode = true;
                break;
            case PacketInfo.COMMAND_EXIT_CALIBRATION:
                mRawMode = false;
                break;
            case '1':
                mCalibrationWrites.add(packet.clone());
                break;
            case '2':
                mCalibrationWrites.add(packet.clone());
                // high point taken: calibration done
                mRawMode = false;
                notifyApp(packet('R', new byte[8], 0));
                break;
        }
    }

    private void notifyApp(byte[] packet) {
        if (!mConnected || mCharacteristic == null)
            return;
        mCharacteristic.setValue(packet);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mCharacteristic, packet);
    }

    //region encoder
    private double net() {
        return load - mZeroOffset;
    }

    private byte[] packet(char command, byte[] number, int last) {
        byte[] packet = new byte[PacketInfo.READ_PACKET_LENGTH];
        packet[0] = (byte) command;
        packet[1] = (byte) (unit | (load > CAPACITY_LB ? 0x04 : 0));
        packet[2] = (byte) battery;
        System.arraycopy(number, 0, packet, 3, 8);
        packet[11] = (byte) last;
        return packet;
    }

    /** A calibrated scale with no module: the status byte, then the firmware text. */
    private byte[] informationPacket() {
        byte[] number = Arrays.copyOf((" " + firmware + "       ").getBytes(), 8);
        number[0] = (byte) Scale.CALIBRATION_GOOD;
        return packet('I', number, 0);
    }

    /** Own encoding of the 8-byte number: sign, exponent -4, 7-byte little-endian magnitude. */
    private static byte[] number(double value) {
        byte[] number = new byte[8];
        long magnitude = Math.round(Math.abs(value) * 10000);
        number[0] = (byte) ((value < 0 ? 0x80 : 0) | 0x44);
        for (int i = 1; i < 8; i++, magnitude >>= 8)
            number[i] = (byte) magnitude;
        return number;
    }

    /** The 8-byte number at offset at. */
    private static double decode(byte[] packet, int at) {
        long magnitude = 0;
        for (int i = 7; i >= 1; i--)
            magnitude = (magnitude << 8) | (packet[at + i] & 0xFF);
        int exponent = (packet[at] & 0x1F) * ((packet[at] & 0x40) != 0 ? -1 : 1);
        return ((packet[at] & 0x80) != 0 ? -1 : 1) * magnitude * Math.pow(10, exponent);
    }

    /** Pounds in a unit; lb+oz is pounds plus ounces/100. */
    private static double inUnit(double lb, int unit) {
        switch (unit) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                double abs = Math.abs(lb);
                double pounds = Math.floor(abs);
                double ounces = Math.round((abs - pounds) * 16 * 100) / 100.0;
                if (ounces >= 16) {
                    pounds++;
                    ounces -= 16;
                }
                return Math.signum(lb) * (pounds + ounces / 100);
            case Scale.UNIT_POUNDS:
                return lb;
            case Scale.UNIT_OUNCES:
                return lb * 16;
            default:
                return lb * KG_PER_LB;
        }
    }

    private static double toLb(double value, int unit) {
        switch (unit) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                double pounds = Math.floor(Math.abs(value));
                return Math.signum(value) * (pounds + (Math.abs(value) - pounds) * 100 / 16);
            case Scale.UNIT_POUNDS:
                return value;
            case Scale.UNIT_OUNCES:
                return value / 16;
            default:
                return value / KG_PER_LB;
        }
    }
    //endregion
}
