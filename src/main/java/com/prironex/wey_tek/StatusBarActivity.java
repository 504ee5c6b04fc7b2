/*
 * Runs the main scale screen: it asks for the Bluetooth and location permissions, then hosts fixed
 * status and weight fragments, plus one swappable screen in wt_availableFragment. That screen is
 * connect, home, logging or alarm. Each resume binds to BluetoothService and registers a listener
 * with BluetoothHandler. Every state or mode change then flows through updateDeviceStateControls
 * and updateScaleModeControls. Those methods choose the screen from mBluetoothState, mScaleMode
 * and the static LoggingFragment.loggingState, AlarmFragment.alarmState and
 * BluetoothService.mUserDisconnect. Dialog callbacks start alarms or save projects. A one-second
 * Handler timer and the preference keys lastDeviceAddress, keyElapsedTime and
 * keyStartLogDisplayTime carry state between screens and launches.
 */
package com.prironex.wey_tek;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prironex.wey_tek.bluetooth.BluetoothConnection;
import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.DeviceListActivity;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.fragments.ActiveFragment;
import com.prironex.wey_tek.fragments.AlarmFragment;
import com.prironex.wey_tek.fragments.AlarmSetDialogFragment;
import com.prironex.wey_tek.fragments.ConnectFragment;
import com.prironex.wey_tek.fragments.HomeFragment;
import com.prironex.wey_tek.fragments.LoggingFragment;
import com.prironex.wey_tek.fragments.ProjectSaveDialogFragment;
import com.prironex.wey_tek.fragments.StatusBarFragment;
import com.prironex.wey_tek.helper.WeyTekFormula;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.settings.SettingsActivity;
import com.permissionx.guolindev.PermissionX;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is itself the ServiceConnection handed to bindService in onResume, so
 * onServiceConnected and onServiceDisconnected arrive here. It also receives the results of the
 * alarm-set dialog, the project-save dialog and the home screen's logging start and stop events.
 */
public class StatusBarActivity extends AppCompatActivity implements
        AlarmSetDialogFragment.OnAlarmSetListener,
        ProjectSaveDialogFragment.OnProjectEditListener, ServiceConnection, HomeFragment.OnLoggingEventListener {

    /**
     * Because this is true, showExitAlert always asks for confirmation, whatever mBluetoothState
     * holds; the direct quitApp branch there is never taken.
     */
    private static final boolean ALWAYS_CONFIRM_EXIT = true;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * they must stay distinct.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BLE = 2;
    /**
     * Created in runTimer, which only runs once every requested permission has been granted; the
     * null checks elsewhere cover calls that arrive before that.
     */
    private Handler handler;
    private Runnable timerRunnable;

    /**
     * The mode last applied by updateScaleModeControls; it compares this with the incoming mode to
     * pick a fragment swap, and onPrepareOptionsMenu offers start alarm only while it is
     * MODE_TEST.
     */
    private int mScaleMode = Scale.MODE_TEST; //weigh mode by default
    /**
     * The last Bluetooth state seen, stored by updateDeviceStateControls. The menu, the exit alert
     * and the mode swaps all treat 2 as connected.
     */
    private int mBluetoothState = 0;

    /**
     * Set in onRetainCustomNonConfigurationInstance and read once in onDestroy through
     * takeIsChangingConfiguration, so a rotation does not stop the Bluetooth service.
     */
    private boolean mIsChangingConfiguration = false;

    /**
     * Binder to the running BluetoothService. It is null until onServiceConnected and again after
     * onServiceDisconnected; most actions that talk to the scale check it first.
     */
    private BluetoothService.ScaleBinder mService;

    private ActiveFragment activeFragment;
    private StatusBarFragment statusBarFragment;
    /**
     * Each of these four fields is non-null only while its fragment is meant to sit in
     * wt_availableFragment; every swap removes one, adds another and nulls the field it dropped.
     */
    private ConnectFragment connectFragment; //select scale to connect to
    private HomeFragment homeFragment;
    private LoggingFragment loggingFragment;
    private AlarmFragment alarmFragment;

    /**
     * Cleared when the chosen address is already in mScaleAddress; state 2 restores an interrupted
     * logging or alarm screen only when this is false, so the same scale reconnected.
     */
    private boolean isNewAddress = true;
    /**
     * Holds at most one address, because it is cleared before every add; it exists only to compare
     * a new address with the previous one.
     */
    private ArrayList<String> mScaleAddress = new ArrayList<>();
    private String[] permissionList;
    /**
     * Kept so updateDeviceStateControls can call onPrepareOptionsMenu directly; before the menu is
     * created it is null, and the resulting NullPointerException is caught there.
     */
    private Menu mMenu;

    private SharedPreferences sharedPrefs;

    /**
     * startTime is reloaded from preferences on each tick. elapsedTimeMillis grows by 1000 per
     * tick and is reset to 0 whenever the timer is stopped. isTimerRunning gates whether the
     * runnable reposts itself.
     */
    private long startTime;
    private long elapsedTimeMillis = 0;
    private boolean isTimerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wt_status_bar_activity);
        setupActionBar();
        // The permission request is asynchronous; fragments, the timer and the service are only
        // set up in serviceStartAfterPermission after every permission is granted, and the
        // activity finishes otherwise.
        checkPermissions(savedInstanceState);
    }

    private void serviceStartAfterPermission(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the fragments added here, so adding them and
        // auto-connect run only on a fresh start.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // sharedPrefs must be assigned before this, because runTimer reads keyElapsedTime from it.
        runTimer();
        if (savedInstanceState == null) {
            connectFragment = new ConnectFragment();
            statusBarFragment = new StatusBarFragment();
            activeFragment = new ActiveFragment();
            //put connect, status bar, and weight status in fragments
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The tags given here are the ones the else branch below uses to find the restored
            // fragments after recreation.
            ft.add(R.id.wt_statusBarFragments, statusBarFragment, "StatusBarFragment");
            ft.add(R.id.wt_activeFragment, activeFragment, "ActiveFragment");
            ft.add(R.id.wt_availableFragment, connectFragment, "ConnectFragment");
            ft.commit();

            //Connect to last-used Scale (restart BluetoothService)
            boolean hasBluetoothLe = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            // Null on a first run, and after confirmDisconnect writes null, so no automatic
            // reconnect happens after a user disconnect.
            String lastDeviceAddress = sharedPrefs.getString("lastDeviceAddress", null);
            // Without the Bluetooth LE feature, a missing saved address leads to a dialog that
            // sends the user to pick a device. With LE, a missing address shows nothing, and a
            // saved one adds a connecting toast.
            if(!hasBluetoothLe) {
                if (lastDeviceAddress != null) {
                    // Same-address bookkeeping as in onActivityResult: reconnecting to the
                    // remembered scale keeps isNewAddress false, so an interrupted logging or
                    // alarm screen can be restored in state 2.
                    if (mScaleAddress.contains(lastDeviceAddress)) {
                        isNewAddress = false;
                    } else {
                        isNewAddress = true;
                        mScaleAddress.clear();
                        mScaleAddress.add(lastDeviceAddress);
                    }
                    // If the adapter is off, requestConnectDevice is called instead; its outcome
                    // returns through onActivityResult under REQUEST_ENABLE_BT or
                    // REQUEST_CONNECT_DEVICE.
                    if (BluetoothConnection.isAdapterEnabled()) {
                        BluetoothConnection.startBluetoothService(this, lastDeviceAddress);
                    } else {
                        BluetoothConnection.requestConnectDevice(this);
                    }
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                    dialogBuilder.setMessage(R.string.wt_deviceMessagePairMessage);
                    DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            BluetoothConnection.requestConnectDevice(StatusBarActivity.this);
                        }
                    };
                    dialogBuilder.setPositiveButton(android.R.string.ok, alertListener);
                    dialogBuilder.show();
                }
            }
            else{
                if (lastDeviceAddress != null) {
                    if (mScaleAddress.contains(lastDeviceAddress)) {
                        isNewAddress = false;
                    } else {
                        isNewAddress = true;
                        mScaleAddress.clear();
                        mScaleAddress.add(lastDeviceAddress);
                    }
                    if (BluetoothConnection.isAdapterEnabled()) {
                        Toast.makeText(getBaseContext(), R.string.wt_deviceStatusConnecting, Toast.LENGTH_LONG).show();
                        BluetoothConnection.startBluetoothService(this, lastDeviceAddress);
                    } else {
                        BluetoothConnection.requestConnectDevice(this);
                    }
                }
            }
        } else {
            // The restored fragments are found under the tags they were added with.
            FragmentManager fm = getSupportFragmentManager();
            statusBarFragment = (StatusBarFragment) fm.findFragmentByTag("StatusBarFragment");
            activeFragment = (ActiveFragment) fm.findFragmentByTag("ActiveFragment");
            connectFragment = (ConnectFragment) fm.findFragmentByTag("ConnectFragment");
        }

    }

    /**
     * On Android 12 and later, requests connect and scan together unless both are held; otherwise,
     * or below 12, it moves on to the location step. The chain ends in checkLocationsEnabled,
     * either directly or through onRequestPermissionsResult.
     */
    private void enableBLEPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED){

                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, PERMISSION_REQUEST_BLE);

            }else {
                enableGPSPermission();
            }
        }
        else{
            enableGPSPermission();
        }
    }

    /**
     * Below Android 6 there are no runtime permissions, so nothing is asked and the GPS check is
     * skipped.
     */
    private void enableGPSPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }else {
                checkLocationsEnabled();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BluetoothConnection.REQUEST_CONNECT_DEVICE: // device picked from the device list
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the device list returns the chosen address as an extra; a
                    // cancelled pick changes nothing.
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    if (mScaleAddress.contains(address)) {
                        isNewAddress = false;
                    } else {
                        isNewAddress = true;
                        mScaleAddress.clear();
                        mScaleAddress.add(address);
                    }
                    // Starting the service with the address leads to state callbacks through
                    // mScaleMessageListener, which then swap the screens.
                    BluetoothConnection.startBluetoothService(this, address);
                }
                break;
            case BluetoothConnection.REQUEST_ENABLE_BT: // Bluetooth adapter enabled
                if (resultCode == Activity.RESULT_OK) {
                    // Once the user has switched the adapter on, the flow continues to the device
                    // picker.
                    BluetoothConnection.requestConnectDevice(this);
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being destroyed for a configuration change, so the flag
        // marks the next onDestroy as a recreation rather than a real exit.
        mIsChangingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The active fragment recomputes its layout for the new orientation value.
        activeFragment.resetDimensions(newConfig.orientation);
    }

    @Override
    protected void onDestroy()
    {
        try{
        if(statusBarFragment != null)
            statusBarFragment.cancelToast();

        // The service is stopped only on a real exit; takeIsChangingConfiguration also resets the
        // flag for the next instance.
        if (!takeIsChangingConfiguration())
            BluetoothConnection.stopBluetoothService(this);

            // The logging state is static and outlives this activity, so it is cleared here so
            // that a later launch does not restore a logging screen.
            if (LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Both stored times go back to 0, and pending timer ticks are removed, so the next
            // launch starts its displayed time from zero.
            prefs.edit().putLong("keyElapsedTime", 0).commit();
            elapsedTimeMillis = 0;
            if(handler != null) {
                handler.removeCallbacks(timerRunnable);
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            prefs.edit().putLong("keyStartLogDisplayTime", 0).commit();
        super.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SettingsActivity.updateOrientation(this);
        BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
        final Intent serviceIntent = new Intent(this, BluetoothService.class);
        // With flags 0 the bind does not create the service; it connects only while the service is
        // already running, having been started by startBluetoothService. The application context
        // is used so that the unbind in onPause matches.
        getApplicationContext().bindService(serviceIntent, this, 0);
    }

    @Override
    protected void onPause()
    {
        // Undoes onResume, so each resume registers and binds once and a closed screen gets no
        // callbacks. The next bind hands back the service and its current state.
        BluetoothHandler.getInstance().unregisterListener(mScaleMessageListener);
        // Undoing onResume here means each resume registers and binds exactly once, and a screen
        // in the background gets no state callbacks.
        getApplicationContext().unbindService(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder's current state is pushed to the UI at once, so a resume rebuilds the right
        // screen without waiting for the next state change.
        mService = (BluetoothService.ScaleBinder)service;
        if (statusBarFragment != null) {
            statusBarFragment.setServiceReference(mService);

        }
        updateDeviceStateControls(mService.getState());
        BluetoothHandler.getInstance().setServiceReference(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        try {
            mService = null;
            // State 0 takes the disconnected path: the connect screen returns and a reconnect to
            // the saved address is attempted.
            updateDeviceStateControls(0);
        }catch (Exception e){
        e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //called by Android when user presses physical Back key

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes the Back key, so the activity closes only through the
            // confirmation in showExitAlert.
            showExitAlert();
            return (true);
        }
        else
            return (super.onKeyDown(keyCode, event));
    }

    @Override
    public void onProjectEditPositiveClick(DialogFragment dialog, int projectId, String originalProjectName, String projectName) {
        // User saved, commit the new name
        SQLiteDatabase db = DBHelper.getInstance(this).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", projectName);
        db.update("project",
                values,
                "_id=?",
                new String[] {String.valueOf(projectId)});
        if(mService != null) {
            // Saving or cancelling the project dialog both end the scale's alarm mode; the mode
            // callback then swaps the alarm screen for home.
            mService.exitAlarm();
        }

        // Zeroing the count and removing the runnable stops the timer; the two preference keys are
        // zeroed so the next run starts from nothing.
        elapsedTimeMillis = 0;
        if(handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.edit().putLong("keyStartLogDisplayTime", 0).commit();
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs1.edit().putLong("keyElapsedTime", 0).commit();
    }

    @Override
    public void onProjectEditNegativeClick(DialogFragment dialog, int projectId, String name)
    {
        if(mService != null) {
            mService.exitAlarm();
        }
        elapsedTimeMillis = 0;
        if(handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.edit().putLong("keyStartLogDisplayTime", 0).commit();
        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs1.edit().putLong("keyElapsedTime", 0).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wt_status_bar_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem itemDisconnect = menu.findItem(R.id.wt_menuDisconnect);
            MenuItem itemStartAlarm = menu.findItem(R.id.wt_menuStartAlarm);


            // Disconnect and start alarm are only usable in state 2; every other state disables
            // both.
            switch (mBluetoothState) {
                case 0:
                    itemDisconnect.setEnabled(false);
                    itemStartAlarm.setEnabled(false);
                    break;
                case 1:
                    itemDisconnect.setEnabled(false);
                    itemStartAlarm.setEnabled(false);
                    break;
                case 2: // connected
                    itemDisconnect.setEnabled(true);
                    // Example: connected, MODE_TEST and not logging enables start alarm; being
                    // connected while logging, or while in MODE_ALARM, leaves it disabled.
                    if (mScaleMode == Scale.MODE_TEST && LoggingFragment.loggingState == LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                        itemStartAlarm.setEnabled(true);
                    } else {
                        itemStartAlarm.setEnabled(false);
                    }
                    break;
                case 3:
                    itemDisconnect.setEnabled(false);
                    itemStartAlarm.setEnabled(false);
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem myItem) {
        switch (myItem.getItemId()) {
            case R.id.wt_menuDisconnect:
                confirmDisconnect();
                break;
            case R.id.wt_menuStartAlarm:
                // A second alarm dialog is not offered while the static alarm state shows an
                // active alarm.
                if(AlarmFragment.alarmState == AlarmFragment.AlarmFragmentState.AlarmNotActive) {
                    launchAlarmSet();
                }
                break;
            case R.id.wt_menuProject:
                Intent intentP = new Intent(this, ProjectActivity.class);
                startActivity(intentP);
                break;
            case R.id.wt_menuPreferences:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.wt_menuHelp:
                startActivity(new Intent(this, ProjectHelp.class));
                break;
            case R.id.wt_menuPrivacy:
                Intent intentPrivacy = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                startActivity(intentPrivacy);
                break;
        }
        return (super.onOptionsItemSelected(myItem));

    }

    @Override
    public void onAlarmSet(String unitValueText, String lbValueText,int alarmUnit) {
        // Without a bound service the dialog result is dropped and no screen changes.
        if(mService != null)
        {
            // The home screen is removed before the alarm screen is added to the same container,
            // so only one of them occupies wt_availableFragment.
            if(homeFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(homeFragment)
                        .commit();
                homeFragment = null;

            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The stored elapsed time is zeroed for the new alarm run.
            prefs.edit().putLong("keyElapsedTime", 0).commit();
            alarmFragment = new AlarmFragment();
            alarmFragment.setServiceReference(mService);
            //Replace the f3 with the Alarm screen
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment")
                    .commit();

            // Accepts a decimal comma, so "1,5" is parsed as "1.5".
            unitValueText = unitValueText .replace(",",".");
            lbValueText = lbValueText .replace(",",".");
            //Start the alarm on the Scale according to details
            switch(alarmUnit)
            {
                case Scale.UNIT_POUNDS_AND_OUNCES: // lb + oz
                    try {
                        int lbsInt = 0;
                        double ozDouble = 0;
                        double resultAlaarm = 0;
                        // If both fields are empty, nothing is sent to the scale, and no toast is
                        // shown either.
                        if (!TextUtils.isEmpty(lbValueText) || !TextUtils.isEmpty(unitValueText)) {
                            lbsInt = (TextUtils.isEmpty(lbValueText) ? 0 : WeyTekFormula.parseInt(lbValueText));
                            ozDouble = (TextUtils.isEmpty(unitValueText) ? 0 : WeyTekFormula.parse(unitValueText));
                            // carry whole pounds out of the ounce value
                            while (ozDouble >= 16) {
                                lbsInt++;
                                ozDouble = ozDouble - 16;
                            }
                            // Pounds and ounces are packed into one number, with ounces as
                            // hundredths: 3 lb 4 oz becomes 3.04, and 2 lb 15.5 oz becomes 2.155.
                            resultAlaarm = lbsInt + (ozDouble / 100);
                            mService.startAlarm(resultAlaarm, alarmUnit);
                        }
                    }catch(ParseException ex){
                        // A parse failure shows a toast using the alarm-set title string, and the
                        // alarm screen added above stays in place.
                        Toast.makeText(this, R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
                    }
                    break;
                case Scale.UNIT_POUNDS:
                    try {
                        double lbDouble = WeyTekFormula.parse(unitValueText);
                        mService.startAlarm(lbDouble,alarmUnit);
                    }	catch (ParseException ex)
                    {
                        //value not double
                        Toast.makeText(this, R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
                    }
                    break;
                case Scale.UNIT_KILOGRAMS:
                    try {
                        double kiloDouble = WeyTekFormula.parse(unitValueText);
                        mService.startAlarm(kiloDouble,alarmUnit);
                    }	catch (ParseException ex)
                    {
                        //value not double
                        Toast.makeText(this, R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
                    }
                    break;
                case Scale.UNIT_OUNCES:
                    try {
                        // round to the nearest quarter
                        double ozDouble = (Math.round((WeyTekFormula.parse(unitValueText)) * 4)) / 4.0;
                        mService.startAlarm(ozDouble,alarmUnit);
                    } catch (ParseException ex)
                    {
                        //value not double
                        Toast.makeText(this, R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
                    }
                    break;

            }

        }
    }

    @Override
    public void onLoggingStarted() {
        if(mService != null)
        {
            // The logging screen is put in place only when a home screen is recorded; otherwise
            // the new fragment is kept in the field but not added.
            loggingFragment = new LoggingFragment();
            loggingFragment.setServiceReference(mService);
            loggingFragment.setLoggingDelegate(this);
            if(homeFragment != null) {
                //Replace the f3 with the Stop screen
                getSupportFragmentManager().beginTransaction()
                        .remove(homeFragment)
                        .add(R.id.wt_availableFragment, loggingFragment, "LoggingFragment")
                        .commit();
                homeFragment = null;

            }

        }
    }

    @Override
    public void onLoggingStopped() {
        if(mService != null)
        {
            // The reverse of onLoggingStarted: the home screen replaces the logging one, then the
            // timer is stopped and the display start time is zeroed.
            homeFragment = new HomeFragment();
            homeFragment.setServiceReference(mService);
            homeFragment.setLoggingDelegate(this);
            if(loggingFragment != null) {
                //Replace the f3 with the Home screen
                getSupportFragmentManager().beginTransaction()
                        .remove(loggingFragment)
                        .add(R.id.wt_availableFragment, homeFragment, "HomeFragment")
                        .commit();
                loggingFragment = null;
            }
            elapsedTimeMillis = 0;
            if(handler != null) {
                handler.removeCallbacks(timerRunnable);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            prefs.edit().putLong("keyStartLogDisplayTime", 0).commit();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes come only from enableBLEPermission and enableGPSPermission; the startup
        // permissions go through PermissionX instead.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Check if permission was granted or not and present dialog if not
        switch(requestCode){
            case PERMISSION_REQUEST_COARSE_LOCATION:{
                // A denial only shows an explanatory dialog; the dismiss listener does nothing, so
                // the flow stops there.
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.wt_application);
                    builder.setMessage(R.string.wt_noLocationPermission);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    builder.show();
                }else {
                    // Once coarse location is granted, the GPS provider is checked next.
                    checkLocationsEnabled();
                }
            }
            case PERMISSION_REQUEST_BLE:{
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.wt_application);
                    builder.setMessage(R.string.wt_noNearbyPermission);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    builder.show();
                }else {
                    // Once the Bluetooth permissions are granted, the flow moves on to the
                    // location permission.
                    enableGPSPermission();
                }
            }
        }
    }

    /**
     * Reads the flag and resets it, so each configuration change excuses exactly one onDestroy.
     */
    private boolean takeIsChangingConfiguration()
    {
        boolean result = mIsChangingConfiguration;
        mIsChangingConfiguration = false;
        return (result);
    }

    /**
     * Registered in onResume and removed in onPause. State and mode changes feed the two update
     * methods; alarm status changes are ignored here.
     */
    private final BluetoothListener mScaleMessageListener = new BluetoothListener() {
        @Override
        public void onStateChanged(int state)
        {
            updateDeviceStateControls(state);
        }

        @Override
        public void onScaleModeChanged(Scale scale, int previousMode, int currentMode)
        {
            updateScaleModeControls(currentMode);
        }

        @Override
        public void onScaleAlarmStatusChanged(Scale scale, int previousAlarmStatus, int currentAlarmStatus) {}
    };

    private void updateDeviceStateControls(int state)
    {
        // Stored first so that onPrepareOptionsMenu, called at the end of each case, enables the
        // menu for the new state.
        mBluetoothState = state;

        switch (state) {
            case 0:
            {
                // disconnected: show the connect screen and reconnect to the last scale
                try{
                // Fragment transactions are skipped once the fragment manager is destroyed, as can
                // happen when this runs during teardown.
                if(!getSupportFragmentManager().isDestroyed()) {
                    if (loggingFragment != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(loggingFragment)
                                .commit();
                        // When a disconnect drops the logging screen, the user-disconnect flag is
                        // cleared and the timer restarts; the runnable then adds one second per
                        // tick while isTimerRunning stays true.
                        BluetoothService.mUserDisconnect = false;
                        loggingFragment = null;
                        isTimerRunning = true;
                        handler.post(timerRunnable);

                    }
                }
                    if (homeFragment != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(homeFragment)
                                .commit();
                        homeFragment = null;
                    }
                    // Dropping the alarm screen on disconnect also restarts the one-second timer.
                    if (alarmFragment != null) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(alarmFragment)
                                .commit();
                        alarmFragment = null;
                        isTimerRunning = true;
                        handler.post(timerRunnable);
                    }
                    if(connectFragment == null) {
                        connectFragment = new ConnectFragment();

                        //Replace the f3 with the Connect screen
                        getSupportFragmentManager().beginTransaction()
                            .add(R.id.wt_availableFragment, connectFragment, "ConnectFragment")
                            .commit();

                    }
                    // Reconnects to the saved scale unless the activity is closing;
                    // confirmDisconnect writes null there, so a disconnect made by the user does
                    // not reconnect.
                    if(sharedPrefs.getString("lastDeviceAddress", null) != null) {
                        if (!isFinishing() && !isDestroyed())
                            BluetoothConnection.startBluetoothService(this, sharedPrefs.getString("lastDeviceAddress", null));
                    }
                    // alarmFragment is null by this point in every case, so this always runs; with
                    // mBluetoothState at 0 neither swap fires, and only the volume stream resets.
                    if(alarmFragment == null)
                        updateScaleModeControls(Scale.MODE_TEST);
                    if (AlarmFragment.alarmState != AlarmFragment.AlarmFragmentState.AlarmNotActive) {
                        AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
                    }
                    // An unexpected drop keeps the logging state so the logging screen can be
                    // restored on reconnect; it is cleared only when the user disconnected.
                    if (BluetoothService.mUserDisconnect && LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                        LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
                    }
                    onPrepareOptionsMenu(mMenu);
                }catch (Exception e){
                    e.printStackTrace();
                }

                break;
            }
            case 1:{
                try{
                // State 1 only takes the connect screen away.
                if(connectFragment != null ) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(connectFragment)
                            .commit();
                    connectFragment = null;
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case 2:{
                // connected: show the screen matching the logging/alarm state
                try{
                if(mService != null) {
                    // Syncs the scale's mode first, which may already swap home and alarm screens
                    // before the branches below run.
                    updateScaleModeControls(mService.getScale().getMode());
                    // The branches are tried in order: restore logging on the same scale, start
                    // fresh logging on a new one, restore alarm on the same scale, else show home.
                    // Example: if logging was active and a different address connected,
                    // isNewAddress is true and the second branch runs.
                    if (LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive && !BluetoothService.mUserDisconnect && !isNewAddress) {
                        LoggingFragment tempFragment =
                                (LoggingFragment) getSupportFragmentManager()
                                        .findFragmentByTag("LoggingFragment");
                        if (tempFragment == null) {
                            if (loggingFragment == null) {
                                loggingFragment = new LoggingFragment();
                                loggingFragment.setServiceReference(mService);
                                loggingFragment.setLoggingDelegate(this);
                            }
                            //Replace the f3 with the Log screen
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.wt_availableFragment, loggingFragment, "LoggingFragment")
                                    .commit();
                        } else {
                            // this code handles a orientation problem, to ensure that the single instance of a Fragment retained is used after a configuration change
                            if (loggingFragment == null)
                                loggingFragment = tempFragment;
                        }
                    } else if (LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive && !BluetoothService.mUserDisconnect) {
                        // A new scale with logging still marked active stops and zeroes the timer,
                        // then creates a fresh logging screen in place of home.
                        if (loggingFragment == null) {
                            isTimerRunning = false;
                            elapsedTimeMillis = 0;
                            handler.removeCallbacks(timerRunnable);
                            loggingFragment = new LoggingFragment();
                            loggingFragment.setServiceReference(mService);
                            loggingFragment.setLoggingDelegate(this);

                            if (!getSupportFragmentManager().isDestroyed()) {

                                if (homeFragment == null) {
                                    getSupportFragmentManager().beginTransaction()
                                            .add(R.id.wt_availableFragment, loggingFragment, "LoggingFragment")
                                            .commit();
                                } else {
                                    getSupportFragmentManager().beginTransaction()
                                            .remove(homeFragment)
                                            .add(R.id.wt_availableFragment, loggingFragment, "LoggingFragment")
                                            .commit();
                                }
                            }
                        }
                    } else if (AlarmFragment.alarmState != AlarmFragment.AlarmFragmentState.AlarmNotActive && !BluetoothService.mUserDisconnect && !isNewAddress) {
                        // Looks up the fragment by tag so that a restored alarm screen is reused
                        // instead of adding a second one.
                        AlarmFragment tempFragment =
                                (AlarmFragment) getSupportFragmentManager()
                                        .findFragmentByTag("AlarmFragment");
                        if (tempFragment == null) {
                            if (alarmFragment == null) {
                                alarmFragment = new AlarmFragment();
                                alarmFragment.setServiceReference(this.mService);
                            }
                            //Replace the f3 with the Alarm screen
                            if (homeFragment == null) {
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment")
                                        .commit();
                            } else {
                                getSupportFragmentManager().beginTransaction()
                                        .remove(homeFragment)
                                        .add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment")
                                        .commit();
                            }
                        } else {
                            // this code handles a orientation problem, to ensure that the single instance of a Fragment retained is used after a configuration change
                            if (alarmFragment == null)
                                alarmFragment = tempFragment;
                        }
                    } else if (LoggingFragment.loggingState == LoggingFragment.LoggingFragmentState.LoggingNotActive && AlarmFragment.alarmState == AlarmFragment.AlarmFragmentState.AlarmNotActive) {
                        HomeFragment tempFragment =
                                (HomeFragment) getSupportFragmentManager()
                                        .findFragmentByTag("HomeFragment");
                        // A home screen is created only when neither the tag lookup nor the field
                        // has one.
                        if (tempFragment == null && homeFragment == null) {
                            homeFragment = new HomeFragment();
                            homeFragment.setServiceReference(this.mService);
                            homeFragment.setLoggingDelegate(this);
                            //Replace the f3 with the Home screen
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.wt_availableFragment, homeFragment, "HomeFragment")
                                    .commit();
                        } else {
                            // this code handles a orientation problem, to ensure that the single instance of a Fragment retained is used after a configuration change
                            if (homeFragment == null)
                                homeFragment = tempFragment;
                        }
                        }
                    }
                    // Refreshes the menu enabling for the connected state and the current mode.
                    onPrepareOptionsMenu(mMenu);
                }catch (Exception e){
                        e.printStackTrace();
                    }
                break;
            }
            case 3:{
                try{
                    // State 3 only resets the mode controls to MODE_TEST.
                    updateScaleModeControls(Scale.MODE_TEST);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    private void updateScaleModeControls(int scaleMode)
    {
        //update scale mode controls: leaving mode 1 shows the home screen, entering it shows the alarm screen
        if(mScaleMode == Scale.MODE_ALARM && scaleMode == Scale.MODE_TEST && mBluetoothState == 2)
        {
            mScaleMode = scaleMode;
            if(alarmFragment != null) {
                HomeFragment tempFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
                AlarmFragment tempFragmentAlarm = (AlarmFragment) getSupportFragmentManager().findFragmentByTag("AlarmFragment");

                if(tempFragment == null){
                    if(homeFragment == null) {
                        homeFragment = new HomeFragment();
                        homeFragment.setServiceReference(mService);
                        homeFragment.setLoggingDelegate(this);
                    }
                    //Replace the f3 with the Home screen
                    if(!getSupportFragmentManager().isDestroyed()) {
                        getSupportFragmentManager().beginTransaction()
                                .remove(alarmFragment)
                                .add(R.id.wt_availableFragment, homeFragment, "HomeFragment")
                                .commit();
                    }
                }
                else if(homeFragment == null)
                    homeFragment = tempFragment;
            }

        }
        else if(mScaleMode == Scale.MODE_TEST && scaleMode == Scale.MODE_ALARM && mBluetoothState == 2)
        {
            mScaleMode = scaleMode;
            if(alarmFragment == null) {
                isTimerRunning = false;
                elapsedTimeMillis = 0;
                handler.removeCallbacks(timerRunnable);
                alarmFragment = new AlarmFragment();
                alarmFragment.setServiceReference(mService);
                if(!getSupportFragmentManager().isDestroyed()) {
                    //Replace the f3 with the Alarm screen
                    if (homeFragment == null) {
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment")
                                .commit();
                    } else {
                        getSupportFragmentManager().beginTransaction()
                                .remove(homeFragment)
                                .add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment")
                                .commit();
                    }
                }
            }
        }
        // In alarm mode the hardware volume keys control the music stream; in test mode the
        // default stream is restored.
        setVolumeControlStream((scaleMode == Scale.MODE_TEST ? AudioManager.USE_DEFAULT_STREAM_TYPE : AudioManager.STREAM_MUSIC));
    }

    /**
     * On OK, disconnects if connected and restores the connect screen. It drops any logging or
     * alarm screen, clears both static states, and erases the saved address and elapsed time, so
     * state 0 will not reconnect.
     */
    private void confirmDisconnect()
    {
        //confirm disconnect from device
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertBuilder.setMessage(R.string.wt_serviceWriteDisconnectConfirm);
        android.content.DialogInterface.OnClickListener alertListener =
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int id)
                    {
                        if(mService != null) {
                            // disconnect is called only in state 2; in other states only the
                            // screens and saved values are reset.
                            if (mService.getState() == 2)
                                mService.disconnect();
                        }
                        if(connectFragment == null) {
                            connectFragment = new ConnectFragment();
                            //Replace the f3 with the Connect screen
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.wt_availableFragment, connectFragment, "ConnectFragment")
                                    .commit();
                        }
                        if(loggingFragment != null){
                            getSupportFragmentManager().beginTransaction()
                                    .remove(loggingFragment)
                                    .commit();
                            loggingFragment = null;
                        }
                        if(LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                            LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
                        }
                        if(alarmFragment != null){
                            getSupportFragmentManager().beginTransaction()
                                    .remove(alarmFragment)
                                    .commit();
                            alarmFragment = null;
                        }
                        if(AlarmFragment.alarmState != AlarmFragment.AlarmFragmentState.AlarmNotActive) {
                            AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
                        }
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("lastDeviceAddress", null).commit();
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putLong("keyElapsedTime", 0).commit();
                    }
                };
        alertBuilder.setPositiveButton(android.R.string.ok, alertListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.show();
    }

    /**
     * Creates the handler and a runnable that, while isTimerRunning is true, calls updateTimer and
     * reposts itself every 1000 ms. It runs only when something posts it, and setting the flag
     * false or removing callbacks ends the loop.
     */
    private void runTimer(){
        startTime = sharedPrefs.getLong("keyElapsedTime", 0);
        Log.d("startTime","::"+startTime);
        handler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if(isTimerRunning)
                {
                    updateTimer();
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * Adds one second and stores the start offset plus the elapsed time. Example:
     * keyStartLogDisplayTime 5000 after three ticks stores 5000 + 3000 = 8000 in keyElapsedTime.
     */
    private void updateTimer(){
        startTime = sharedPrefs.getLong("keyStartLogDisplayTime", 0);
        elapsedTimeMillis += 1000;
        long totalElapsedTime = startTime + elapsedTimeMillis;
        Log.d("MIT_startTime","::"+startTime);
        Log.d("MIT_elapsedTime","::"+totalElapsedTime);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.edit().putLong("keyElapsedTime", totalElapsedTime).commit();
    }

    private void launchAlarmSet()
    {
        //allow user to set alarm (lb/oz or lb or oz or grams/kg value).
        Bundle args = new Bundle();
        AlarmSetDialogFragment alarmDialog = new AlarmSetDialogFragment();
        // The display unit preference, defaulting to "lb+oz", is converted to a unit code that
        // tells the dialog which fields to show; its result returns through onAlarmSet.
        int globalDisplayUnit = WeyTekFormula.getUnit(PreferenceManager.getDefaultSharedPreferences(this).getString("displayUnit", "lb+oz"));
        args.putInt("displayUnit", globalDisplayUnit);
        alarmDialog.setArguments(args);
        alarmDialog.show(getSupportFragmentManager(), "AlarmSetDialogFragment");
    }

    private void setupActionBar()
    {
        //customize and show custom action bar
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        LayoutInflater inflator =
                LayoutInflater.from(this);
        View actionBar = inflator.inflate(R.layout.wt_action_bar, null);
        getSupportActionBar().setCustomView(actionBar);

    }

    private void quitApp()
    {
        // The static states outlive the activity, so they are cleared before finishing; otherwise
        // a new launch could restore the logging or alarm screens.
        LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
        AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
        finish();
    }

    private void showExitAlert()
    {
        if(ALWAYS_CONFIRM_EXIT || mBluetoothState == 2)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            alertBuilder.setMessage(R.string.wt_closeApp);
            DialogInterface.OnClickListener alertListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            quitApp();
                        }
                    };
            alertBuilder.setPositiveButton("OK", alertListener);
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            });
            alertBuilder.show();

        } else {
            quitApp();
        }
    }

    // Offer the location settings when GPS is off
    private void checkLocationsEnabled()  {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        // Only the GPS provider is checked; network location alone still leads to the prompt.
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!gps_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            dialog.setTitle(R.string.location_not_found_title);
            dialog.setMessage(R.string.location_not_found_message);
            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Yes opens the system location settings; no just closes the dialog.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            dialog.setNegativeButton(android.R.string.no, null);
            dialog.create().show();
        }
    }

    /**
     * Opens the save dialog for a logging run. Unit, amount and duration come from the logging
     * screen, falling back to 0 and "N/A" when there is none, and the time is the moment of the
     * call.
     */
    public void saveProjectAs() {
        if(mService != null) {
            long timelong = new Date().getTime();
            ProjectSaveDialogFragment dialog =
                    (ProjectSaveDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag("ProjectSaveDialogFragment");
            // Only create fragment when one is not already present
            if (dialog == null) {
                dialog = new ProjectSaveDialogFragment();
                Bundle args = new Bundle();
                Time nowTime = new Time();         //android.text.format.Time
                nowTime.setToNow();
                // The default project name is the current time formatted by
                // WeyTekFormula.formatDate.
                String baseName = WeyTekFormula.formatDate(nowTime.toMillis(true));
                args.putString("name", baseName);
                args.putString("dialogTitle", getResources().getString(R.string.wt_projectSaveLoggingJob));
                args.putInt("unit", (loggingFragment != null ? loggingFragment.getTransferredUnit() : 0));
                args.putDouble("amount", (loggingFragment != null ? loggingFragment.getAmountTransferred() : 0));
                args.putLong("time", timelong);
                args.putString("timeDuration", (loggingFragment != null ? loggingFragment.getTotalTimeDuration() : "N/A"));
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "ProjectSaveDialogFragment");
            }
        }
    }

    /**
     * The alarm-mode version reads unit, amount and time from the service, and takes the duration
     * from the alarm screen or "N/A".
     */
    public void saveProjectAlarmMode() {
        if(mService != null) {


            ProjectSaveDialogFragment dialog =
                    (ProjectSaveDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag("ProjectSaveDialogFragment");
            // Only create fragment when one is not already present
            if (dialog == null) {
                dialog = new ProjectSaveDialogFragment();
                Bundle args = new Bundle();
                Time nowTime = new Time();         //android.text.format.Time
                nowTime.setToNow();
                String baseName = WeyTekFormula.formatDate(nowTime.toMillis(true));
                args.putString("dialogTitle", getResources().getString(R.string.wt_projectSaveAsDialogTitle));
                args.putString("name", baseName);
                args.putInt("unit", mService.getTransferredUnit());
                args.putDouble("amount", mService.getCurrentAmountTransferred());
                args.putLong("time", mService.getTransferredTime());
                args.putString("timeDuration", (alarmFragment != null ? alarmFragment.getTotalTimeDuration(): "N/A"));
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "ProjectSaveDialogFragment");
            }
        }
    }

    private void checkPermissions(Bundle savedInstanceState) {

        // Android 12 and later add the scan and connect permissions to the legacy Bluetooth and
        // location ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissionList = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        else
            permissionList = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        // PermissionX shows a reason dialog before asking, and a settings dialog for permanently
        // denied ones; the final callback decides whether the app starts at all.
        PermissionX.init(this)
                .permissions(permissionList)
                .setDialogTintColor(Color.parseColor("#1972e8"), Color.parseColor("#8ab6f5")) // Optional Param
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList, beforeRequest) -> {
                    scope.showRequestReasonDialog(deniedList,
                            "App needs the following permissions to continue.",
                            "Allow",
                            "Deny");
                })
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList,
                            "Please allow the following permissions in settings.",
                            "OK",
                            "Cancel");
                })
                .request(((allGranted, grantedList, deniedList) -> {
                    // Only when every listed permission is granted does setup continue; any denial
                    // shows the denied list and closes the activity.
                    if (allGranted)
                        serviceStartAfterPermission(savedInstanceState);
                    else {
                        Toast.makeText(this, "The following permissions are denied: " + String.valueOf(deniedList), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }));
    }
}
