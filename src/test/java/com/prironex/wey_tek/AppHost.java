package com.prironex.wey_tek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.PacketInfo;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.fragments.AlarmFragment;
import com.prironex.wey_tek.fragments.LoggingFragment;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.settings.SettingsActivity;
import com.prironex.wey_tek.stubs.StandInScale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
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
        // The manifest requires BLE: the app only runs on phones that have it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Binding with flags 0 gets no connection until the service runs: the host delivers it.
        shadowOf(app).declareComponentUnbindable(mServiceName);
        // As on Android, unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        scale = new StandInScale();
    }

    /** Starts the app from its launcher intent. */
    public ActivityController<StatusBarActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(StatusBarActivity.class, launcher);
    }

    /** Starts one of the app's activities with an intent. */
    public <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle(0);
        return controller;
    }

    /** Opens the next screen that the app started (from 'from'), as Android would, and returns it. */
    public <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("not started: " + type.getSimpleName() + ", next: " + intent);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return screen;
    }

    /** Makes the stand-in the last scale used, which the app reconnects to when it starts. */
    public void rememberScale() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsActivity.KEY_LAST_DEVICE_ADDRESS, StandInScale.ADDRESS).commit();
    }

    /** Starts the app with the stand-in as the last scale used, and lets it connect. */
    public ActivityController<StatusBarActivity> launchConnected() {
        rememberScale();
        ActivityController<StatusBarActivity> controller = launch();
        idle(1000);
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
                // an unbound connection is connected again when it binds again
                mConnected.retainAll(shadowOf(app).getBoundServiceConnections());
                for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                    if (mConnected.add(connection)) {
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
            // one database and no scale firmware per app run, as on a device
            Field db = DBHelper.class.getDeclaredField("instance");
            db.setAccessible(true);
            if (db.get(null) != null)
                ((DBHelper) db.get(null)).close();
            db.set(null, null);
            Field firmware = Scale.class.getDeclaredField("sFirmwareVersion");
            firmware.setAccessible(true);
            firmware.set(null, "");
            // FileProvider keeps the folders it resolved in the first test's data folder
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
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
