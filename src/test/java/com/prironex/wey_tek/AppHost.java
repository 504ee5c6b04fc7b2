package com.prironex.wey_tek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.PacketInfo;
import com.prironex.wey_tek.fragments.AlarmFragment;
import com.prironex.wey_tek.fragments.LoggingFragment;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.stubs.StandInScale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Timer;

/**
 * The part of Android's host that Robolectric leaves out for this app: it creates BluetoothService
 * when the app starts it, delivers later start intents, connects the app's bindings to its binder
 * and destroys it on stopService. It also grants the permissions as a user would, turns Bluetooth
 * on, registers media for ringtones, and puts the stand-in scale in range.
 */
public class AppHost {

    public static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInScale scale;
    private final ComponentName mServiceName = new ComponentName(app, BluetoothService.class);
    private ServiceController<BluetoothService> mService;
    private IBinder mBinder;
    private int mStartId;
    private final Set<ServiceConnection> mConnected = Collections.newSetFromMap(new IdentityHashMap<>());

    public AppHost() {
        this(true);
    }

    public AppHost(boolean grantPermissions) {
        resetStatics();
        if (grantPermissions)
            shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Binding with flags 0 gets no connection until the service runs: the host delivers it.
        shadowOf(app).declareComponentUnbindable(mServiceName);
        scale = new StandInScale();
    }

    /** Starts the app from its launcher intent. */
    public ActivityController<StatusBarActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StatusBarActivity> controller =
                Robolectric.buildActivity(StatusBarActivity.class, launcher).setup();
        idle(0);
        return controller;
    }

    public BluetoothService.ScaleBinder binder() {
        return (BluetoothService.ScaleBinder) mBinder;
    }

    /** Lets ms of time pass on the main looper, serving the service as it goes. */
    public void idle(long ms) {
        long step = 50;
        long done = 0;
        do {
            serve();
            long next = Math.min(step, ms - done);
            if (next > 0)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next));
            done += Math.max(next, 0);
        } while (done < ms);
        serve();
    }

    private void serve() {
        boolean changed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                if (mServiceName.equals(intent.getComponent()) && mService != null) {
                    mService.destroy();
                    mService = null;
                    mBinder = null;
                    mConnected.clear();
                    changed = true;
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // bindService records its intent here too; only real starts carry the address
                if (!mServiceName.equals(intent.getComponent()) || !intent.hasExtra("device_address"))
                    continue;
                if (mService == null) {
                    mService = Robolectric.buildService(BluetoothService.class, intent).create();
                    mBinder = mService.get().onBind(intent);
                }
                mService.withIntent(intent).startCommand(0, ++mStartId);
                changed = true;
            }
            if (mService != null) {
                for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                    if (!shadowOf(app).getUnboundServiceConnections().contains(connection)
                            && mConnected.add(connection)) {
                        connection.onServiceConnected(mServiceName, mBinder);
                        changed = true;
                    }
                }
            }
        } while (changed);
    }

    /** The app's statics outlive a test in Robolectric's class loader: start each test afresh. */
    private static void resetStatics() {
        try {
            Field handler = BluetoothHandler.class.getDeclaredField("sInstance");
            handler.setAccessible(true);
            Object old = handler.get(null);
            if (old != null) {
                Field timer = BluetoothHandler.class.getDeclaredField("timer");
                timer.setAccessible(true);
                if (timer.get(old) != null)
                    ((Timer) timer.get(old)).cancel();
            }
            handler.set(null, null);
            Field database = DBHelper.class.getDeclaredField("instance");
            database.setAccessible(true);
            if (database.get(null) != null)
                ((DBHelper) database.get(null)).close();
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BluetoothService.mUserDisconnect = false;
        LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
        AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
        PacketInfo.isLowMeanValueCorrect = false;
        PacketInfo.isHighMeanValueCorrect = false;
        PacketInfo.isCalibrationExit = false;
        PacketInfo.calibbratedLowValueList.clear();
        PacketInfo.calibbratedHighValueList.clear();
    }
}
