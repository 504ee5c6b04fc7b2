/*
 * Hosts a scale screen whose lower container swaps among connect, home, logging and alarm
 * fragments according to the state reported by a bound Bluetooth service. On first creation it
 * adds the status bar and active fragments, then starts the service for the last saved device
 * address or asks the user to enable the adapter or pick a device. onStart registers a listener
 * with the shared BluetoothHandler and binds to BluetoothService, and onStop undoes both.
 * onServiceConnected hands the binder to the fragments, the handler and updateDeviceStateControls.
 * Later state and mode changes flow through updateDeviceStateControls and updateScaleModeControls,
 * which read static logging and alarm states kept on LoggingFragment and AlarmFragment. Dialog
 * callbacks start alarms, switch between logging and home, and rename rows in the project table.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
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
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.prironex.wey_tek.fragments.ActiveAcdFragment;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * One activity serves the alarm-set and project-edit dialog callbacks, the service connection and
 * the home fragment's logging events, so each of those paths ends up editing the same fragment
 * fields below.
 */
public class AcdActivity extends AppCompatActivity implements AlarmSetDialogFragment.OnAlarmSetListener, ProjectSaveDialogFragment.OnProjectEditListener, ServiceConnection, HomeFragment.OnLoggingEventListener {

    /**
     * Created only on first creation, when there is no saved state. It receives the binder in
     * onServiceConnected and orientation updates in onConfigurationChanged.
     */
    private ActiveAcdFragment activeFragment;


    /**
     * Removed and set to null in state 1. State 0 and confirmDisconnect create and add a new one
     * only while this field is null.
     */
    private ConnectFragment connectFragment;


    /**
     * This field and the logging, alarm and connect fields are the fragments that take turns in
     * R.id.wt_availableFragment. A null field means the activity holds no reference to that
     * fragment, which is not the same as the fragment manager holding none; several paths also
     * look fragments up by tag.
     */
    private HomeFragment homeFragment;
    private LoggingFragment loggingFragment;
    private AlarmFragment alarmFragment;
    private StatusBarFragment statusBarFragment;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Most handlers below
     * return early or skip service calls while it is null.
     */
    private BluetoothService.ScaleBinder mService;    //Bluetooth service object

    /**
     * Read from the launching intent. When true, state 0 adds no connect fragment and state 2
     * never takes the home-fragment branch.
     */
    private boolean isCalibrationScreen = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance and consumed once by
     * takeIsChangingConfiguration in onDestroy, so a recreation for a configuration change does
     * not stop the Bluetooth service.
     */
    private boolean mIsChangingConfiguration;

    private static final boolean ALWAYS_CONFIRM_EXIT = true;

    /**
     * Request code matched in onRequestPermissionsResult; other codes are passed to super and
     * otherwise ignored.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * The last mode acted on by updateScaleModeControls. It only moves between MODE_TEST and
     * MODE_ALARM, and only while mBluetoothState is 2.
     */
    private int mScaleMode = Scale.MODE_TEST;

    /**
     * The last value passed to updateDeviceStateControls. Zero until the first update.
     */
    private int mBluetoothState = 0;
    /**
     * True when the most recently chosen address differed from the one held in mScaleAddress.
     * State 2 restores a logging or alarm fragment only when this is false.
     */
    private boolean isNewAddress = true;

    /**
     * Holds at most one address, because a different address clears the list before adding. For
     * example, with ["A"] held, choosing "B" gives ["B"] and isNewAddress true; choosing "B" again
     * leaves the list alone and sets isNewAddress false.
     */
    private ArrayList<String> mScaleAddress = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wt_adc_activity);
        setupActionBar();

        // Skipped on recreation, where the fragment manager restores committed fragments itself.
        // onDestroy also skipped stopping the service for a configuration change.
        if (savedInstanceState == null) {

            // This instance is kept in the field but is not part of the transaction below; only
            // the status bar and active fragments are committed here.
            connectFragment = new ConnectFragment();

            statusBarFragment = new StatusBarFragment();
            activeFragment = new ActiveAcdFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction dynamicFragmentTransaction = fragmentManager
                    .beginTransaction();
            dynamicFragmentTransaction.add(R.id.wt_statusBarFragments, statusBarFragment, "StatusBarFragment")
                    .add(R.id.wt_activeFragment, activeFragment, "ActiveAcdFragment").commit();

            // The presence of the Bluetooth LE feature decides the branch below. Without LE, a
            // missing saved address triggers the pairing prompt. With LE, a missing address starts
            // nothing here.
            boolean hasBluetoothLe = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AcdActivity.this);

            // Null when no device address has been saved under this key yet.
            String address = sharedPref.getString("lastDeviceAddress", null);

            if (!hasBluetoothLe) {
                if (address != null) {

                    // The same address bookkeeping is repeated in the LE branch and in
                    // onActivityResult, so all three must change together.
                    if (mScaleAddress.contains(address)) {
                        isNewAddress = false;
                    } else {
                        isNewAddress = true;
                        mScaleAddress.clear();
                        mScaleAddress.add(address);
                    }
                    // With the adapter off, requestConnectDevice is used instead. Its outcome
                    // comes back through onActivityResult.
                    if (BluetoothConnection.isAdapterEnabled()) {
                        BluetoothConnection.startBluetoothService(AcdActivity.this, address);
                    } else {
                        BluetoothConnection.requestConnectDevice(AcdActivity.this);
                    }
                } else {
                    // Shown only when the device lacks Bluetooth LE and no address is saved. OK
                    // opens the device request; the dialog has no cancel button.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AcdActivity.this, R.style.AlertDialogCustom);
                    alertDialogBuilder.setMessage(R.string.wt_deviceMessagePairMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            BluetoothConnection.requestConnectDevice(AcdActivity.this);
                        }
                    });

                    alertDialogBuilder.show();
                }
            } else if (address != null) {

                // Same bookkeeping as the non-LE branch, so a fresh launch with the saved address
                // sets isNewAddress true, because the list starts empty.
                if (mScaleAddress.contains(address)) {
                    isNewAddress = false;
                } else {
                    isNewAddress = true;
                    mScaleAddress.clear();
                    mScaleAddress.add(address);
                }
                if (BluetoothConnection.isAdapterEnabled()) {
                    // The connecting toast appears only in this LE branch; the non-LE branch
                    // starts the service silently.
                    Toast.makeText(getBaseContext(), R.string.wt_deviceStatusConnecting,
                            Toast.LENGTH_LONG).show();
                    BluetoothConnection.startBluetoothService(AcdActivity.this, address);
                } else {
                    BluetoothConnection.requestConnectDevice(AcdActivity.this);
                }
            }
        }

        // Read on every creation, including recreations, unlike the block above.
        isCalibrationScreen = getIntent().getBooleanExtra("isCalibrationScreen", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_CONNECT_DEVICE with RESULT_OK starts the service for the returned address.
        // REQUEST_ENABLE_BT with RESULT_OK chains into a device request. Any other result or code
        // does nothing.
        switch (requestCode) {
            case BluetoothConnection.REQUEST_CONNECT_DEVICE:

                if (resultCode == Activity.RESULT_OK) {
                    // data and its extras are read unguarded, so a successful device result must
                    // carry EXTRA_DEVICE_ADDRESS.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    if (mScaleAddress.contains(address)) {
                        isNewAddress = false;
                    } else {
                        isNewAddress = true;
                        mScaleAddress.clear();
                        mScaleAddress.add(address);
                    }
                    BluetoothConnection.startBluetoothService(AcdActivity.this, address);
                }
                break;


            case BluetoothConnection.REQUEST_ENABLE_BT:

                if (resultCode == Activity.RESULT_OK) {
                    BluetoothConnection.requestConnectDevice(AcdActivity.this);
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this while recreating for a configuration change, which is how
        // onDestroy tells a rotation apart from a real exit.
        mIsChangingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself. activeFragment is set
        // only when onCreate ran without saved state.
        activeFragment.resetDimensions(newConfig.orientation);
    }

    @Override
    protected void onDestroy() {
        // Any exception here, including one from super.onDestroy, is printed and swallowed.
        try {
            if (statusBarFragment != null) {
                statusBarFragment.cancelToast();
            }
            // Reading the flag also clears it, so the next real destroy stops the service.
            if (!takeIsChangingConfiguration()) {
                BluetoothConnection.stopBluetoothService(this);
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start, so an orientation chosen in settings takes effect when returning
        // to this screen.
        SettingsActivity.updateOrientation(AcdActivity.this);
        // Registered before binding, so state changes broadcast by the handler reach
        // updateDeviceStateControls from this point on.
        BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
        // Flags of 0 omit BIND_AUTO_CREATE, so the bind connects only to a service already
        // started, for example by startBluetoothService. It binds on the application context, so
        // onStop must unbind through the same context.
        getApplicationContext().bindService(new Intent(this, BluetoothService.class), this, 0);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart, which registers and binds again when the screen comes back.
        BluetoothHandler.getInstance().unregisterListener(mScaleMessageListener);
        getApplicationContext().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is used directly as the service API, so the service must return a ScaleBinder
        // from onBind.
        mService = (BluetoothService.ScaleBinder)iBinder;
        Log.d("servicetushar","::"+iBinder);

        if (statusBarFragment != null) {
            statusBarFragment.setServiceReference(mService);
        }
        if(activeFragment != null) {
            activeFragment.setServiceReference(mService);
        }
        // Pushes the service's current state once, so the fragments match even if the state
        // changed before this activity was bound.
        updateDeviceStateControls(mService.getState());
        BluetoothHandler.getInstance().setServiceReference(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        try{
            // Clearing the reference first makes handlers return early. The state-0 pass then
            // tears down the connected-only fragments and shows the connect fragment.
            mService = null;
            updateDeviceStateControls(0);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Writes only the name column of the project row whose _id equals id. If no row matches,
     * nothing changes. Both outcomes of the dialog then call exitAlarm.
     */
    @Override
    public void onProjectEditPositiveClick(DialogFragment dialog, int id, String originalProjectName, String projectName) {
        ContentValues values = new ContentValues();
        values.put("name", projectName);

        SQLiteDatabase db = DBHelper.getInstance(AcdActivity.this).getWritableDatabase();

        db.update("project", values, "_id=?", new String[] {String.valueOf(id)});

        if(mService != null){
            mService.exitAlarm();
        }
    }

    @Override
    public void onProjectEditNegativeClick(DialogFragment dialog, int id, String originalProjectName) {
        if(mService != null){
            mService.exitAlarm();
        }
    }

    /**
     * Returns without effect while unbound. Otherwise it swaps any home fragment for a new
     * AlarmFragment before parsing. A parse failure or an empty pounds-and-ounces entry therefore
     * leaves that alarm fragment shown without an alarm started.
     */
    @Override
    public void onAlarmSet(String value, String pounds, int unit) {

        if (mService == null) {
            return;
        }

        if(homeFragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(homeFragment).commit();
            homeFragment = null;
        }

        alarmFragment = new AlarmFragment();
        alarmFragment.setServiceReference(mService);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
        dynamicFragmentTransaction.add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment").commit();

        // Decimal commas are changed to points before parsing, so "1,5" is parsed as "1.5".
        value = value.replace(",", ".");
        pounds = pounds.replace(",", ".");

        try {
            switch (unit) {
                // Pounds and kilograms both pass the parsed value unchanged.
                case Scale.UNIT_POUNDS:
                    mService.startAlarm(WeyTekFormula.parse(value), unit);
                    break;

                case Scale.UNIT_KILOGRAMS:
                    mService.startAlarm(WeyTekFormula.parse(value), unit);
                    break;

                case Scale.UNIT_OUNCES: {
                    // Ounces are rounded to the nearest quarter, e.g. 2.3 becomes
                    // round(9.2) = 9, then 9 / 4 = 2.25.
                    double ouncesRounded = (Math.round(4.0 * WeyTekFormula.parse(value))) / 4.0;
                    mService.startAlarm(ouncesRounded, unit);
                    break;
                }

                case Scale.UNIT_POUNDS_AND_OUNCES:
                    double ounces = 0.0;
                    int wholePounds = 0;

                    // TextUtils.isEmpty is true for null or "", so either field may be missing,
                    // but not both.
                    boolean hasPounds = !TextUtils.isEmpty(pounds);
                    boolean hasOunces = !TextUtils.isEmpty(value);

                    // Both fields empty ends the method without calling startAlarm.
                    if (!hasPounds && !hasOunces) {
                        return;

                    } else {
                        if (hasPounds) {
                            // The pounds field is parsed as an integer; the value field is parsed
                            // as ounces.
                            wholePounds = WeyTekFormula.parseInt(pounds);
                        }
                        if (hasOunces) {
                            ounces = WeyTekFormula.parse(value);
                        }
                        // ounces
                        while (ounces >= 16.0) {
                            ounces -= 16.0;
                            wholePounds++;
                        }

                        // units 0-99
                        double amount = wholePounds + (ounces / 100);
                        // Overflowing ounces are carried into pounds and the remainder is encoded
                        // after the decimal point. For example, pounds "3" and value "20.5" give
                        // 4.5 oz and 4 lb, so the amount is 4 + 4.5 / 100 = 4.045.
                        mService.startAlarm(amount, unit);

                        break;
                    }
            }
        } catch (ParseException e) {
            // Any ParseException from the branches above lands here.
            Toast.makeText(this, R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces home with a new logging fragment in one transaction. If homeFragment is null, the
     * logging fragment is still created and stored but never added.
     */
    @Override
    public void onLoggingStarted() {

        if (mService == null) {
            return;
        }


        // The activity registers itself as the logging delegate, so a later stop comes back to
        // onLoggingStopped.
        loggingFragment = new LoggingFragment();
        loggingFragment.setServiceReference(mService);
        loggingFragment.setLoggingDelegate(this);

        if(homeFragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(homeFragment).add(R.id.wt_availableFragment, loggingFragment, "LoggingFragment").commit();
            homeFragment = null;
        }
    }

    /**
     * The mirror of onLoggingStarted: it adds home in place of logging in one transaction, and
     * adds nothing when loggingFragment is null.
     */
    @Override
    public void onLoggingStopped() {

        if (mService == null) {
            return;
        }


        homeFragment = new HomeFragment();
        homeFragment.setServiceReference(mService);
        homeFragment.setLoggingDelegate(this);

        if(loggingFragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(loggingFragment).add(R.id.wt_availableFragment, homeFragment, "HomeFragment").commit();
            loggingFragment = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the coarse-location request code is handled. Denial shows an information dialog; a
        // grant goes on to check whether the GPS provider is on.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(AcdActivity.this, R.style.AlertDialogCustom);
                    builder.setTitle(R.string.wt_application);
                    builder.setMessage(R.string.wt_noLocationPermission);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                        }
                    });
                    builder.show();
                } else {
                    checkLocationsEnabled();
                }
        }
    }

    /**
     * A read-and-clear, so one configuration change protects exactly one onDestroy from stopping
     * the service.
     */
    private boolean takeIsChangingConfiguration() {
        boolean isChanging = mIsChangingConfiguration;
        mIsChangingConfiguration = false;
        return isChanging;
    }

    /**
     * Records the state first, so updateScaleModeControls, called from within, sees the new value.
     * Only states 0 to 3 have branches; any other value is just recorded. Each branch prints and
     * swallows its own exceptions.
     */
    private void updateDeviceStateControls(int state) {
        mBluetoothState = state;
        switch (state) {
            // State 0 removes the logging, home and alarm fragments and shows the connect fragment
            // unless this is the calibration screen. It resets the mode to test only if no alarm
            // fragment is held, and always clears the static alarm state.
            case 0:
                try {
                    if (loggingFragment != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().remove(loggingFragment).commit();

                        // The logging reference and static state are kept unless the user
                        // disconnected, so a later state 2 with the same address can re-add that
                        // instance.
                        if (BluetoothService.mUserDisconnect) {
                            loggingFragment = null;
                            LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
                        }
                    }

                    if (homeFragment != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().remove(homeFragment).commit();
                        homeFragment = null;
                    }

                    // The alarm fragment is removed but its reference is kept, so the
                    // alarmFragment == null test below is false whenever one existed.
                    if (alarmFragment != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.remove(alarmFragment).commit();
                    }

                    if(connectFragment == null && !isCalibrationScreen){
                        connectFragment = new ConnectFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
                        dynamicFragmentTransaction.add(R.id.wt_availableFragment, connectFragment, "ConnectFragment").commit();
                    }

                    if (alarmFragment == null) {
                        updateScaleModeControls(Scale.MODE_TEST);
                    }

                    // Because this clears the static alarm state, state 2 after a drop never takes
                    // the alarm-restore branch; only logging can be restored.
                    if (AlarmFragment.alarmState != AlarmFragment.AlarmFragmentState.AlarmNotActive) {
                        AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                break;

            // State 1 only removes the connect fragment and clears its field.
            case 1:
                try {
                    if(connectFragment != null){
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().remove(connectFragment).commit();
                        connectFragment = null;
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
                break;

            // State 2 first syncs the mode with the scale, then takes one of three branches:
            // restore logging, restore alarm, or show home. Each looks its fragment up by tag
            // first and reuses one the manager already holds, instead of adding a second copy.
            case 2:
                try {
                    if(mService != null) {
                        updateScaleModeControls(mService.getScale().getMode());

                        // Logging is restored only while its static state is active, the user did
                        // not disconnect, and the address matches the previous one.
                        if (LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive && !BluetoothService.mUserDisconnect && !isNewAddress) {
                            LoggingFragment existingLogging = (LoggingFragment) getSupportFragmentManager().findFragmentByTag("LoggingFragment");
                            if (existingLogging == null) {
                                if (loggingFragment == null) {
                                    loggingFragment = new LoggingFragment();
                                    loggingFragment.setServiceReference(mService);
                                    loggingFragment.setLoggingDelegate(this);
                                }
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
                                dynamicFragmentTransaction.add(R.id.wt_availableFragment, loggingFragment, "LoggingFragment").commit();
                            } else {
                                if (loggingFragment == null) {
                                    loggingFragment = existingLogging;
                                }
                            }
                        } else if (AlarmFragment.alarmState != AlarmFragment.AlarmFragmentState.AlarmNotActive && !BluetoothService.mUserDisconnect && !isNewAddress) {

                            AlarmFragment existingAlarm = (AlarmFragment) getSupportFragmentManager().findFragmentByTag("AlarmFragment");
                            if (existingAlarm == null) {
                                if (alarmFragment == null) {

                                    alarmFragment = new AlarmFragment();
                                    alarmFragment.setServiceReference(mService);
                                }
                                if(homeFragment == null){
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
                                    // With no home fragment the alarm is added alone; otherwise
                                    // home is swapped out in the same transaction, so both never
                                    // share the container.
                                    dynamicFragmentTransaction.add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment").commit();
                                }else{
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    fragmentManager.beginTransaction().remove(homeFragment).add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment").commit();
                                }
                            } else {
                                if (alarmFragment == null) {
                                    alarmFragment = existingAlarm;
                                }
                            }
                        } else if (LoggingFragment.loggingState == LoggingFragment.LoggingFragmentState.LoggingNotActive && AlarmFragment.alarmState == AlarmFragment.AlarmFragmentState.AlarmNotActive && !isCalibrationScreen) {

                            HomeFragment existingHome = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
                            if (existingHome == null) {
                                // A home fragment is added only when neither the tag lookup nor
                                // the field finds one. A non-null field whose fragment is not in
                                // the manager adds nothing.
                                if (homeFragment == null) {
                                    homeFragment = new HomeFragment();
                                    homeFragment.setServiceReference(mService);
                                    homeFragment.setLoggingDelegate(this);
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
                                    dynamicFragmentTransaction.add(R.id.wt_availableFragment, homeFragment, "HomeFragment").commit();
                                }
                            } else {
                                if (homeFragment == null) {
                                    homeFragment = existingHome;

                                }
                            }
                        }
                    }
                }catch(Exception e){e.printStackTrace();}

                break;

            // State 3 only resets the mode to test. It changes fragments only if the mode was
            // alarm while mBluetoothState is 2.
            case 3:
                try {
                    updateScaleModeControls(Scale.MODE_TEST);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * mScaleMode changes only on ALARM to TEST or TEST to ALARM while mBluetoothState is 2; every
     * other call leaves it as it is. The volume stream is set on every call. For example, with
     * TEST held, ALARM requested and state 1, the mode stays TEST but the music stream is
     * selected.
     */
    private void updateScaleModeControls(int newMode) {
        if (mScaleMode == Scale.MODE_ALARM && newMode == Scale.MODE_TEST && mBluetoothState == 2) {
            mScaleMode = newMode;

            // Leaving alarm mode swaps the held alarm fragment for home unless a fragment tagged
            // HomeFragment already exists. The alarmFragment field is not cleared here.
            if (alarmFragment != null) {
                HomeFragment existingHome = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
                if (existingHome == null) {
                    if (homeFragment == null) {
                        homeFragment = new HomeFragment();
                        homeFragment.setServiceReference(mService);
                        homeFragment.setLoggingDelegate(this);
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().remove(alarmFragment).add(R.id.wt_availableFragment, homeFragment, "HomeFragment").commit();
                } else {
                    if (homeFragment == null) {
                        homeFragment = existingHome;
                    }
                }
            }
        } else if (mScaleMode == Scale.MODE_TEST && newMode == Scale.MODE_ALARM && mBluetoothState == 2) {
            mScaleMode = newMode;

            // Entering alarm mode adds an alarm fragment only when none is held, replacing home in
            // the same transaction if one is held.
            if (alarmFragment == null) {
                alarmFragment = new AlarmFragment();
                alarmFragment.setServiceReference(mService);
                if (homeFragment == null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
                    dynamicFragmentTransaction.add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment").commit();
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().remove(homeFragment).add(R.id.wt_availableFragment, alarmFragment, "AlarmFragment").commit();
                }
            }
        }
        // Test mode lets the volume keys use the default stream; every other mode routes them to
        // the music stream.
        setVolumeControlStream((newMode == Scale.MODE_TEST) ? AudioManager.USE_DEFAULT_STREAM_TYPE : AudioManager.STREAM_MUSIC);
    }

    /**
     * Cancel does nothing. OK disconnects, shows the connect fragment, removes the logging and
     * alarm fragments, and clears both static states, so a later reconnect restores neither.
     */
    private void confirmDisconnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AcdActivity.this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.wt_serviceWriteDisconnectConfirm);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // disconnect is called only when the service reports state 2, but the screen reset
                // below runs either way.
                if (mService != null && mService.getState() == 2) {
                    mService.disconnect();
                }
                if(connectFragment == null){
                    connectFragment = new ConnectFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction dynamicFragmentTransaction = fragmentManager.beginTransaction();
                    dynamicFragmentTransaction.add(R.id.wt_availableFragment, connectFragment, "ConnectFragment").commit();
                }

                if (loggingFragment != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(loggingFragment).commit();
                    loggingFragment = null;
                }

                if (LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                    LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
                }

                if (alarmFragment != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(alarmFragment).commit();
                    alarmFragment = null;
                }

                if (AlarmFragment.alarmState != AlarmFragment.AlarmFragmentState.AlarmNotActive) {
                    AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The dialog gets the unit code derived from the displayUnit preference, which defaults to
     * "lb+oz". The entered values return through onAlarmSet.
     */
    private void launchAlarmSet() {
        Bundle args = new Bundle();

        AlarmSetDialogFragment alarmSet = new AlarmSetDialogFragment();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AcdActivity.this);

        // WeyTekFormula.getUnit converts the stored preference string into the unit int that
        // onAlarmSet later switches on.
        args.putInt("displayUnit",
                WeyTekFormula.getUnit(sharedPref.getString("displayUnit",
                        "lb+oz")));
        alarmSet.setArguments(args);
        alarmSet.show(getSupportFragmentManager(), "AlarmSetDialogFragment");

    }

    /**
     * Active only between onStart and onStop. It forwards state changes to
     * updateDeviceStateControls and mode changes to updateScaleModeControls, and ignores alarm
     * status changes.
     */
    private final BluetoothListener mScaleMessageListener = new BluetoothListener() {

        @Override
        public void onStateChanged(int newState) {
            updateDeviceStateControls(newState);
        }

        @Override
        public void onScaleAlarmStatusChanged(Scale scale, int oldStatus,
                                              int newStatus) {

        }

        @Override
        public void onScaleModeChanged(Scale scale, int oldMode, int newMode) {
            updateScaleModeControls(newMode);
        }

    };

    /**
     * Replaces the title with the inflated wt_action_bar layout. getSupportActionBar is
     * dereferenced directly, so the theme must supply an action bar.
     */
    private void setupActionBar() {

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        View customNav = LayoutInflater.from(AcdActivity.this).inflate(R.layout.wt_action_bar, null);
        getSupportActionBar().setCustomView(customNav);
    }

    /**
     * Both static states are reset before finishing, so the next launch does not restore logging
     * or alarm. finish leads to onDestroy, which stops the service.
     */
    private void quitApp() {
        LoggingFragment.loggingState = LoggingFragment.LoggingFragmentState.LoggingNotActive;
        AlarmFragment.alarmState = AlarmFragment.AlarmFragmentState.AlarmNotActive;
        finish();
    }

    private void checkLocationsEnabled() {

        // Only the GPS provider is checked. When it is off, the dialog's positive button opens the
        // system location settings and the negative button just closes it.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean locationStatusGPS = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!locationStatusGPS) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AcdActivity.this, R.style.AlertDialogCustom);
            alertDialog.setTitle(R.string.location_not_found_title);
            alertDialog.setMessage(R.string.location_not_found_message);
            alertDialog.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });

            alertDialog.setNegativeButton(android.R.string.no, null);
            alertDialog.create().show();
        }
    }

    /**
     * Opens the save dialog for a logging job. It does nothing while unbound or while a dialog
     * with the same tag is already attached.
     */
    public void saveProjectAs() {
        if (mService == null) {
            return;
        }
        // Captured before the duplicate-dialog check, so the saved time is the moment of this
        // call.
        long timestamp = new Date().getTime();

        // The tag lookup keeps repeated taps from stacking a second save dialog.
        ProjectSaveDialogFragment existingDialog = (ProjectSaveDialogFragment)getSupportFragmentManager().findFragmentByTag("ProjectSaveDialogFragment");
        if (existingDialog == null) {
            ProjectSaveDialogFragment projectSave = new ProjectSaveDialogFragment();
            Bundle args = new Bundle();

            // The default project name is the current time passed through
            // WeyTekFormula.formatDate; the user can edit it in the dialog.
            Time now = new Time();
            now.setToNow();
            String name = WeyTekFormula.formatDate(now.toMillis(true));

            args.putString("name", name);
            args.putString("dialogTitle", getResources().getString(R.string.wt_projectSaveLoggingJob));

            // Without a logging fragment the dialog receives unit 0, amount 0.0 and duration
            // "N/A".
            int unit = 0;
            if (loggingFragment != null) {
                unit = loggingFragment.getTransferredUnit();
            }

            args.putInt("unit", unit);

            double amountTransferred = 0.0;
            if (loggingFragment != null) {
                amountTransferred = loggingFragment.getAmountTransferred();
            }

            args.putDouble("amount", amountTransferred);
            args.putLong("time", timestamp);

            String totalTime = "N/A";

            if (loggingFragment != null) {
                totalTime = loggingFragment.getTotalTimeDuration();
            }

            args.putString("timeDuration", totalTime);

            projectSave.setArguments(args);

            projectSave.show(getSupportFragmentManager(), "ProjectSaveDialogFragment");
        }
    }

    /*
     * Ask for user entered name
     */

    public void saveProjectAlarmMode() {

        // Unlike saveProjectAs, the unit, amount and time come from the service, not from a
        // fragment. Only the duration depends on the alarm fragment.
        if (mService == null) {
            return;
        }
        // The same duplicate-dialog guard as saveProjectAs, sharing the tag, so at most one save
        // dialog of either kind is open at a time.
        ProjectSaveDialogFragment existingDialog = (ProjectSaveDialogFragment)getSupportFragmentManager().findFragmentByTag("ProjectSaveDialogFragment");
        if (existingDialog == null) {
            ProjectSaveDialogFragment psdf = new ProjectSaveDialogFragment();
            Bundle args = new Bundle();

            Time now = new Time();
            now.setToNow();
            String name = WeyTekFormula.formatDate(now.toMillis(true));

            args.putString("dialogTitle", getResources().getString(R.string.wt_projectSaveAsDialogTitle));
            args.putString("name", name);
            args.putInt("unit", mService.getTransferredUnit());
            args.putDouble("amount", mService.getCurrentAmountTransferred());
            // The stored time is whatever the service reports for the transfer, not the moment
            // this dialog opens.
            args.putLong("time", mService.getTransferredTime());

            String totalTime = "N/A";
            // The duration falls back to "N/A" when no alarm fragment is held.
            if (alarmFragment != null) {
                totalTime = alarmFragment.getTotalTimeDuration();
            }

            args.putString("timeDuration", totalTime);

            psdf.setArguments(args);

            psdf.show(getSupportFragmentManager(), "ProjectSaveDialogFragment");
        }
    }
}
