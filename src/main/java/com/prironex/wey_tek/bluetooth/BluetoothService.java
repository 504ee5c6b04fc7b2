/*
 * Runs a foreground service that keeps one BLE GATT link to a scale. onStartCommand connects to
 * the address in its start intent. GATT callbacks are posted to the main thread, and only those
 * from the current mGatt are handled. After service discovery the scale characteristic gets
 * notifications turned on, the address is saved, and state 2 and the device name are sent to
 * BluetoothHandler. Each notified packet is decoded into the current Scale, whose listener events
 * the service forwards as handler messages and may turn into a ringtone. Clients use ScaleBinder
 * to read the state and the Scale and to write commands.
 */
package com.prironex.wey_tek.bluetooth;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.settings.SettingsActivity;

import java.util.UUID;

/**
 * Foreground service that holds the BLE GATT link to one scale. Packets from the scale go to
 * BluetoothHandler and into the service's Scale; commands are written as PacketInfo lays them out.
 * States: 0 not connected, 1 connecting, 2 connected, 3 a device that is not a scale.
 */
public class BluetoothService extends Service implements Scale.OnStateChangedListener {

    private static final String TAG = "WeyTek BluetoothService";

    public static final UUID SCALE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SCALE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing it is what asks
     * the scale to send notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String CHANNEL_ID = "wt_scale_link";
    /**
     * startForeground does not accept an id of 0.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * True after the user chose to disconnect; cleared on the next connect.
     */
    public static boolean mUserDisconnect = false;

    private final ScaleBinder mBinder = new ScaleBinder();
    // GATT callbacks arrive on a binder thread; the scale is handled on the main thread.
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written through setState so BluetoothHandler hears of each change; onDestroy is the only
     * place that sets it directly.
     */
    private int mState = 0;
    /**
     * The current link. Posted callbacks compare their gatt against it, so events from a closed
     * link are dropped.
     */
    private BluetoothGatt mGatt;
    /**
     * Non-null only after onConnected has found the scale characteristic; write() needs both it
     * and mGatt.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * A placeholder with no device until the first connect. Each connect replaces it, so a Scale
     * fetched earlier through the binder gets no later packets.
     */
    private Scale mScale = new Scale(null, this);
    /**
     * At most one tone plays at a time; playTone stops the previous one first.
     */
    private Ringtone mRingtone;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before any connect, so the service is in the foreground while a
        // link is being made.
        startForeground(NOTIFICATION_ID, buildNotification());
        String address = intent != null ? intent.getStringExtra("device_address") : null;
        // A start for the scale already linked or being linked leaves the link as it is.
        if (address != null && !(mGatt != null && address.equals(mGatt.getDevice().getAddress()))) {
            // For example, a start for a new address while another scale is linked makes connect
            // close the old link first.
            connect(address);
        }
        // If the process is killed, Android does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        closeLink();
        // Set directly, so no state message goes to BluetoothHandler while the service is being
        // torn down.
        mState = 0;
        stopTone();
        super.onDestroy();
    }

    private android.app.Notification buildNotification() {
        // Channels exist from API 26 on. Creating the same channel again on later starts leaves
        // the existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.wt_application), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.wt_application))
                .setOngoing(true)
                .build();
    }

    private void connect(String address) {
        // Only one link is kept: the old one is closed before the new Scale and the new link are
        // made.
        closeLink();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mScale = new Scale(device, this);
        // State 1 is reported before connectGatt, whose result comes later through mGattCallback.
        setState(1);
        // autoConnect false asks for a direct connection attempt rather than waiting for the
        // device to show up.
        mGatt = device.connectGatt(this, false, mGattCallback);
    }

    private void closeLink() {
        if (mGatt != null) {
            // disconnect ends the link and close frees the client. Setting mGatt to null makes any
            // callbacks still queued for this link fail the gatt check.
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        // Cleared with the link, so write() drops commands until a scale is found again.
        mCharacteristic = null;
    }

    /**
     * Drops the link and reports state 0, whoever asked for it.
     */
    private void dropLink() {
        closeLink();
        setState(0);
    }

    private void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        // arg1 carries the new state; arg2 is unused.
        BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private void onConnected(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SCALE_SERVICE_UUID);
        mCharacteristic = service == null ? null : service.getCharacteristic(SCALE_CHARACTERISTIC_UUID);
        if (mCharacteristic == null) {
            // Not a scale: the link is closed, and state 3 stays until another device is picked.
            closeLink();
            setState(3);
            return;
        }
        // This only enables notifications on the phone's side; the descriptor write below is what
        // asks the scale to send them.
        gatt.setCharacteristicNotification(mCharacteristic, true);
        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        BluetoothDevice device = gatt.getDevice();
        // Cleared here, so a later link loss is no longer counted as a user disconnect.
        mUserDisconnect = false;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(SettingsActivity.KEY_LAST_DEVICE_ADDRESS, device.getAddress()).commit();
        // State 2 is queued before the device-name message, so the handler gets them in that
        // order; getName may be null.
        setState(2);
        Message msg = BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void onPacket(byte[] packet) {
        // Shorter packets are dropped; for example, a 10-byte notification never reaches
        // BluetoothHandler or the Scale.
        if (packet == null || packet.length < PacketInfo.READ_PACKET_LENGTH)
            return;
        // The handler receives the packet array itself, before any field is stored in the Scale.
        BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_READ, packet).sendToTarget();

        // Unit, capacity and battery are read for every command. For example, a flags byte of 0x05
        // gives unit 1 (lb) and over capacity true.
        int unit = PacketInfo.getWeightUnit(packet);
        boolean overCapacity = PacketInfo.isWeightOverCapacity(packet);
        mScale.setBatteryStatus(PacketInfo.getBatteryStatus(packet));
        mScale.setIsOverCapacity(overCapacity);
        // Other commands ('R', 'X', 'x', 'Z') go only to the handler as the raw packet.
        switch (PacketInfo.getReadCommand(packet)) {
            case 'I':
                // The firmware version is set on the Scale class, not on this scale.
                Scale.setFirmwareVersion(PacketInfo.getFirmwareVersion(packet));
                mScale.setCalibrationStatus(PacketInfo.getCalibrationStatus(packet));
                mScale.setModuleAvailable(PacketInfo.isModuleAvailable(packet));
                break;
            case 'W':
                mScale.setWeightZeroed(PacketInfo.getWeight(packet), unit, overCapacity, PacketInfo.getAlarmStatus(packet));
                break;
            case 'L':
                mScale.setAlarmSetPoint(PacketInfo.getWeight(packet), unit);
                break;
            case 'T':
                // The receipt time is stored before the amount, so it is already current when the
                // amount is set.
                mScale.setAlarmAmountTransferredTime(System.currentTimeMillis());
                mScale.setAlarmAmountTransferred(PacketInfo.getWeight(packet), unit, PacketInfo.getAlarmStatus(packet));
                break;
            case 'A':
                mScale.setAlarmPreviousTransferred(PacketInfo.getWeight(packet), unit);
                break;
        }
    }

    private void write(byte[] packet) {
        if (mGatt == null || mCharacteristic == null) {
            Log.d(TAG, "write() - not connected");
            return;
        }
        // The value is set on the shared characteristic object and then written with its current
        // write type.
        mCharacteristic.setValue(packet);
        mGatt.writeCharacteristic(mCharacteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            // GATT callbacks arrive off the main thread, so the work is posted to mMainHandler.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A link closed meanwhile reports nothing more.
                    if (gatt != mGatt)
                        return;
                    // Services are discovered after the link comes up, and onConnected runs when
                    // that finishes. Connecting and disconnecting states are ignored.
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                        gatt.discoverServices();
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                        dropLink();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt)
                        onConnected(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read now, on the callback thread, because the next notification can
            // overwrite it before the posted task runs.
            final byte[] value = characteristic.getValue();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt)
                        onPacket(value);
                }
            });
        }
    };

    //region Scale.OnStateChangedListener
    @Override
    public void onWeightChanged(Scale sender, int unit) {
        // arg1 is the unit, arg2 is unused, and obj is the sending Scale.
        BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_SCALE_WEIGHT_CHANGE, unit, -1, sender).sendToTarget();
    }

    @Override
    public void onModeChanged(Scale sender, int oldMode, int newMode) {
        BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_SCALE_MODE_CHANGE, oldMode, newMode, sender).sendToTarget();
    }

    @Override
    public void onAlarmStatusChanged(Scale sender, int oldAlarmStatus, int newAlarmStatus) {
        BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_SCALE_ALARM_STATUS_CHANGE, oldAlarmStatus, newAlarmStatus, sender).sendToTarget();
        // A tone sounds for each alarm bit that the scale newly sets.
        int gained = newAlarmStatus & ~oldAlarmStatus;
        // Only one tone plays. The checks run in the order complete, pre-alarm, low flow, and the
        // first match wins. For example, old 0b01 and new 0b11 leave gained at 0b10, and only that
        // bit is tested.
        if (Scale.checkAlarmStatus(gained, Scale.ALARM_STATUS_COMPLETE))
            playTone(SettingsActivity.KEY_ALARM_TONE_COMPLETE, SettingsActivity.KEY_ALARM_TONE_COMPLETE_DEF);
        else if (Scale.checkAlarmStatus(gained, Scale.ALARM_STATUS_PRE_ALARM))
            playTone(SettingsActivity.KEY_ALARM_TONE_PRE_ALARM, SettingsActivity.KEY_ALARM_TONE_PRE_ALARM_DEF);
        else if (Scale.checkAlarmStatus(gained, Scale.ALARM_STATUS_LOW_FLOW))
            playTone(SettingsActivity.KEY_ALARM_TONE_LOW_FLOW, SettingsActivity.KEY_ALARM_TONE_LOW_FLOW_DEF);
    }
    //endregion

    private void playTone(String key, String defaultTone) {
        // Any tone still playing is stopped, so a new alarm replaces it.
        stopTone();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String tone = prefs.getString(key, defaultTone);
        // An empty choice in the ringtone picker means silent.
        if (tone == null || tone.length() == 0)
            return;
        // getRingtone returns null for a URI it cannot resolve, and then nothing plays.
        mRingtone = RingtoneManager.getRingtone(this, Uri.parse(tone));
        if (mRingtone == null)
            return;
        mRingtone.play();
        BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_AUDIBLE_ALARM_STARTED).sendToTarget();
    }

    /**
     * Returns whether a tone was playing, so callers can tell if anything was stopped.
     */
    private boolean stopTone() {
        if (mRingtone == null)
            return false;
        mRingtone.stop();
        mRingtone = null;
        return true;
    }

    /**
     * Each client that binds gets the same binder, which reaches this service's current state,
     * Scale and link.
     */
    public class ScaleBinder extends Binder {
        public int getState() {
            return mState;
        }

        public Scale getScale() {
            return mScale;
        }

        public void disconnect() {
            // The flag is set before dropLink, so the state-0 message already sees a user
            // disconnect.
            mUserDisconnect = true;
            dropLink();
        }

        /**
         * Called from BluetoothHandler's timer thread when the scale has been silent for 5 s.
         */
        public void timeOutDisconnect() {
            // The check runs on the main thread, so a link already dropped or still connecting
            // (state 1) is left alone.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState == 2)
                        dropLink();
                }
            });
        }

        public void zeroScale() {
            // This and the other commands below go through write(), which drops them when no scale
            // is linked.
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_ZERO));
        }

        public void setWeightUnit(int unit) {
            write(PacketInfo.writeUnit(unit));
        }

        public void startAlarm(double value, int unit) {
            write(PacketInfo.writeStartAlarm(value, unit));
        }

        public void pauseAlarm() {
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_PAUSE_ALARM));
        }

        public void unpauseAlarm() {
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_UNPAUSE_ALARM));
        }

        public void cancelAlarm() {
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_CANCEL_ALARM));
        }

        public void exitAlarm() {
            // The tone is stopped without sending MESSAGE_AUDIBLE_ALARM_STOPPED, unlike
            // muteAudibleAlarm.
            stopTone();
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_EXIT_ALARM));
        }

        public void muteAudibleAlarm() {
            // MESSAGE_AUDIBLE_ALARM_STOPPED is sent only when a tone was actually playing.
            if (stopTone())
                BluetoothHandler.getInstance().obtainMessage(BluetoothHandler.MESSAGE_AUDIBLE_ALARM_STOPPED).sendToTarget();
        }

        public void acceptCalibration() {
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_ACCEPT_CALIBRATION));
        }

        public void exitCalibration() {
            write(PacketInfo.writeCommand(PacketInfo.COMMAND_EXIT_CALIBRATION));
        }

        /**
         * Writes a packet built elsewhere, such as a calibrate command.
         */
        public void writePacket(byte[] packet) {
            // The packet is sent as given; no checksum is added here.
            write(packet);
        }

        public int getTransferredUnit() {
            return mScale.getAlarmAmountTransferredUnit();
        }

        public double getCurrentAmountTransferred() {
            // The amount is read in the unit it was reported in, which getTransferredUnit returns.
            return mScale.getAlarmAmountTransferred(mScale.getAlarmAmountTransferredUnit());
        }

        public long getTransferredTime() {
            return mScale.getAlarmAmountTransferredTime();
        }
    }
}
