/*
 * Shows the scale's connection state, calibration warning, battery level and a flashing
 * over-capacity warning, driven by scale events. A BluetoothListener registered between onStart
 * and onStop sends each scale message to an update method. setServiceReference supplies the
 * service binder, whose state and Scale values refresh every control at once. The calibration and
 * over-capacity labels are coordinated through mIsOverCapacity, which hides the calibration
 * warning, and mCalibrationStatus, which lets that warning return when over capacity clears.
 * onCreateView must run before any update, since every update method writes to views found there.
 */
package com.prironex.wey_tek.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.Scale;

public class StatusBarFragment extends Fragment {
    public static final String TAG_STATUS_BAR = "StatusBarFragment";
    @SuppressWarnings("unused")
    private static final boolean D = false;

    /**
     * Binder set by setServiceReference; while it is null, updateDeviceStateControls treats every
     * state as not connected.
     */
    private BluetoothService.ScaleBinder mService;
    /**
     * Latest Scale taken from the binder when the connected state is shown; nothing else in this
     * class reads it.
     */
    Scale mScale;

    private ImageView bluetoothStateIcon;
    /**
     * Custom toast content, inflated once per view and reused for every invalid-device toast.
     */
    private View toastView;
    /**
     * Current invalid-device toast; it is non-null only while it should keep reappearing, and the
     * re-show timer stops once this is null.
     */
    private Toast toast;
    private TextView calibrationStatusLabel;

    private ImageView batteryStatusNub;
    private ProgressBar batteryStatusProgressBar;

    private TextView overCapacityLabel;
    /**
     * Scale message listener.
     */
    private BluetoothListener mScaleMessageListener = new BluetoothListener() {
        public void onStateChanged(int newState) {
            updateDeviceStateControls(newState);
        }

        @Override
        public void onReadWeight(int alarmStatus, double grossWeight, int unit, boolean isNegative, boolean isOverCapacity) {
            updateOverCapacityControls(isOverCapacity);
        }

        @Override
        public void onReadAlarmAmountTransferred(int alarmStatus, double transferWeight, int unit, boolean isOverCapacity) {
            updateOverCapacityControls(isOverCapacity);
        }

        @Override
        public void onReadScaleInformation(int calibrationStatus, String scaleVersion, boolean isModuleEnabled, int unit) {
            updateCalibrationStatusLabel(calibrationStatus);
        }

        @Override
        public void onReadBatteryStatus(int batteryStatus) {
            updateBatteryStatus(batteryStatus);
        }

        @Override
        public void onReadRawCalibration(int alarmStatus, double calibrationWeight, int unit, boolean isOverCapacity) {
            updateOverCapacityControls(isOverCapacity);
        }

    };

    /**
     * Last calibration status applied; it starts as good so no warning appears before the scale
     * reports, and it is consulted when the over-capacity warning toggles.
     */
    private int mCalibrationStatus = Scale.CALIBRATION_GOOD;
    /**
     * Starts false, so a false report that arrives before any true one returns early without
     * touching the views.
     */
    private boolean mIsOverCapacity;

    private final Handler overCapacityHandler = new Handler();

    /**
     * Flashes the over-capacity label by swapping red and white text and background, then reposts
     * itself; each run flips once, so a full cycle takes 3 s. It keeps going until
     * removeCallbacks, which onStop and the clearing of over capacity both call.
     */
    private final Runnable overCapacityRunnable = new Runnable() {
        boolean tick = false;

        @Override
        public void run() {
            tick = !tick;
            overCapacityLabel.setTextColor(tick ? Color.RED : Color.WHITE);
            overCapacityLabel.setBackgroundColor(tick ? Color.WHITE : Color.RED);
            overCapacityHandler.postDelayed(this, 1500);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it; the fragment manager adds it to the
        // container.
        View returnView =  inflater.inflate(R.layout.wt_status_bar_fragment, container, false);
        toastView = inflater.inflate(R.layout.custom_toast, returnView.findViewById(R.id.toast_layout_root));

        bluetoothStateIcon = returnView.findViewById(R.id.wt_statusBarBluetoothStateIcon);
        calibrationStatusLabel = returnView.findViewById(R.id.wt_statusBarCalibrationLabel);

        batteryStatusNub = returnView.findViewById(R.id.wt_statusBarBatteryNub);
        batteryStatusProgressBar = returnView.findViewById(R.id.wt_statusBarBatteryProgressBar);

        overCapacityLabel = returnView.findViewById(R.id.wt_statusBarOverCapacityLabel);

        return returnView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
        // Restarts the flashing that onStop removed, if the scale is still over capacity.
        if (mIsOverCapacity)
            overCapacityHandler.post(overCapacityRunnable);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        // Flashing stops before unregistering so nothing touches the label while stopped;
        // mIsOverCapacity is kept so that onStart can resume the flashing.
        overCapacityHandler.removeCallbacks(overCapacityRunnable);
        BluetoothHandler.getInstance().unregisterListener(mScaleMessageListener);
        super.onStop();
    }

    /**
     * Needs a non-null binder, because its state is read at once to refresh all controls.
     */
    public void setServiceReference(BluetoothService.ScaleBinder srv) {
        mService = srv;
        updateDeviceStateControls(mService.getState());
    }

    /**
     * Redraws the status bar for a service state: 2 is connected, 1 connecting, 0 not connected
     * and 3 an invalid device type; any other value changes nothing. A pending toast is cancelled
     * first, so any later state ends the repeating invalid-device toast. Exceptions thrown while
     * updating are printed and swallowed.
     */
    @SuppressWarnings("deprecation")
    private void updateDeviceStateControls(int deviceState) {
        // get the resources to set images and such
        Resources res = getResources();

        // Without a binder there is no Scale to read, so the not-connected branch runs whatever
        // state was passed.
        if (mService == null) deviceState = 0;

        if(toast != null){
            toast.cancel();
            toast=null;
        }
        try {
            switch (deviceState) {
                case 2: // connected
                    bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_connected));
                    // Calibration, battery and over-capacity are refreshed from the Scale's stored
                    // values instead of waiting for new messages.
                    Scale scale = mService.getScale();
                    mScale = mService.getScale();
                    updateCalibrationStatusLabel(scale.getCalibrationStatus());
                    updateBatteryStatus(scale.getBatteryStatus());
                    updateOverCapacityControls(scale.isOverCapacity());
                    break;
                case 1: // connecting
                    bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_connecting));
                    break;
                // Warnings are reset and the battery is hidden, since no device values apply.
                case 0: // not connected
                    bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_notconnected));
                    updateCalibrationStatusLabel(Scale.CALIBRATION_GOOD);
                    updateBatteryStatusVisibility(View.INVISIBLE);
                    updateOverCapacityControls(false);
                    break;
                case 3: // invalid device type
                    Log.d(TAG_STATUS_BAR, "updateDeviceStateControls() - Invalid Device Type");
                    toast = new Toast(getActivity());
                    toast.setView(toastView);
                    toast.setGravity(Gravity.BOTTOM, 0, 50);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                    // keep re-showing the toast until it is cancelled
                    new CountDownTimer(100000, 2000) {

                        // Every 2 s for up to 100 s (about 50 ticks), the toast is shown again if
                        // it still exists; a null toast means cancelToast or a new state ended it,
                        // so the timer cancels itself.
                        public void onTick(long millisUntilFinished) {
                            if(toast==null){
                                cancel();
                            }
                            else {
                                toast.show();
                            }
                        }

                        // Shows the toast one last time when the 100 s run out; no further
                        // re-shows follow.
                        public void onFinish() {
                            if(toast==null){
                                cancel();
                            }
                            else {
                                toast.show();
                            }
                        }
                    }.start();
                    // The controls are reset as for not connected, while the toast stays on
                    // screen.
                    bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_notconnected));
                    updateCalibrationStatusLabel(Scale.CALIBRATION_GOOD);
                    updateBatteryStatusVisibility(View.INVISIBLE);
                    updateOverCapacityControls(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the host end the invalid-device toast; nulling the field also stops the re-show timer
     * at its next tick.
     */
    public void cancelToast(){
        if(toast != null){
            toast.cancel();
            toast=null;
        }
    }

    /**
     * Update calibration status label based on the status received from the scale.
     *
     * @param calibrationStatus The calibration status of the scale.
     */
    private void updateCalibrationStatusLabel(final int calibrationStatus) {
        // Error and never-calibrated show the label only while not over capacity, and good hides
        // it; other values leave visibility unchanged but are still stored.
        switch (calibrationStatus) {
            case Scale.CALIBRATION_ERROR:
                if (!mIsOverCapacity) {
                    calibrationStatusLabel.setVisibility(View.VISIBLE);
                } else {
                    calibrationStatusLabel.setVisibility(View.INVISIBLE);
                }
                break;
            case Scale.CALIBRATION_NEVER_CALIBRATED:
                if (!mIsOverCapacity) {
                    calibrationStatusLabel.setVisibility(View.VISIBLE);
                } else {
                    calibrationStatusLabel.setVisibility(View.INVISIBLE);
                }
                break;
            case Scale.CALIBRATION_GOOD:
                calibrationStatusLabel.setVisibility(View.INVISIBLE);
                break;
        }

        // Stored even while the label is hidden, so updateOverCapacityControls can reveal it once
        // over capacity clears.
        mCalibrationStatus = calibrationStatus;
    }

    /**
     * Picks drawables from the status: above 1 is green, 1 is red and 0 is empty; a negative
     * status also shows empty and disconnects the service. The status then becomes the bar's
     * progress and the bar is shown.
     */
    private void updateBatteryStatus(int batteryStatus) {
        final Resources res = getResources();
        // The old drawable's bounds are saved and put on the replacement drawable, so it draws at
        // the same size.
        final Rect bounds = batteryStatusProgressBar.getProgressDrawable().getBounds();
        if (batteryStatus > 1) {
            batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_green));
            batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_nub));
        } else if (batteryStatus > 0) {
            batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_red));
            batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_nub));
        } else if (batteryStatus == 0) {
            batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_empty));
            batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_empty_nub));
        } else if (batteryStatus < 0) {
            batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_empty));
            batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_empty_nub));

            // A negative status ends the connection; mService must already be set at this point.
            mService.disconnect();
        }
        batteryStatusProgressBar.getProgressDrawable().setBounds(bounds);
        // Moving through max and then 0 makes every setProgress a real change, so the final value
        // is applied even when it equals the previous progress; for example, old 3 and new 3 goes
        // 3, max, 0, 3.
        batteryStatusProgressBar.setProgress(batteryStatusProgressBar.getMax());
        batteryStatusProgressBar.setProgress(0);
        batteryStatusProgressBar.setProgress(batteryStatus);

        // Runs for every status, including negative ones, so it re-shows a bar that the
        // not-connected state had hidden.
        updateBatteryStatusVisibility(View.VISIBLE);
    }

    private void updateBatteryStatusVisibility(int visibility) {
        batteryStatusProgressBar.setVisibility(visibility);
        batteryStatusNub.setVisibility(visibility);
    }

    /**
     * Acts only when the state changes. Going over capacity hides a calibration warning and starts
     * the flashing; leaving it stops the flashing, hides the label and restores a pending
     * calibration warning. Example: with status error, true hides the calibration label and the
     * warning flashes, then false makes the calibration label visible again.
     */
    private void updateOverCapacityControls(boolean isOverCapacity) {
        if (isOverCapacity == mIsOverCapacity) return;

        if (isOverCapacity) {
            if (mCalibrationStatus == Scale.CALIBRATION_ERROR ||
                    mCalibrationStatus == Scale.CALIBRATION_NEVER_CALIBRATED) {
                calibrationStatusLabel.setVisibility(View.INVISIBLE);
            }

            overCapacityLabel.setVisibility(View.VISIBLE);
            // Called directly for the first flip; after that it reposts itself every 1.5 s.
            overCapacityRunnable.run();

        } else {
            overCapacityHandler.removeCallbacks(overCapacityRunnable);
            overCapacityLabel.setVisibility(View.INVISIBLE);

            if (mCalibrationStatus == Scale.CALIBRATION_ERROR ||
                    mCalibrationStatus == Scale.CALIBRATION_NEVER_CALIBRATED) {
                calibrationStatusLabel.setVisibility(View.VISIBLE);
            }
        }

        mIsOverCapacity = isOverCapacity;
    }
}
