package com.prironex.wey_tek;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.Scale;

/*
 * This fragment is used to indicate the current connection state and battery state.
 * It is driven by BluetoothService.
 */
public class StatusBarFragment extends Fragment implements ServiceConnection {
	private static final String TAG = "StatusBarFragment";
	
	private BluetoothService.ScaleBinder mService;
	private static final boolean D = false;

	/**
	 * The listener used to receive bluetooth messages from the Scale.
	 */
	private BluetoothListener mScaleMessageListener = new BluetoothListener() {
		@Override
		public void onStateChanged(int toState) {
			updateDeviceStateControls(toState);
		}

		@Override
		public void onReadWeight(int alarmStatus, double weightZeroed, int unit,
				int weightZeroedCombinedLb, boolean hasNegativeSign,
				boolean isOverCapacity) {

			// Update the over capacity state and the instantaneous calibration
			// status indicator.
			updateOverCapacityControls(isOverCapacity);
		}

		@Override
		public void onReadAlarmAmountTransferred(int alarmStatus,
				double amountTransferred, int unit, int amountTransferredCombinedLb,
				boolean isOverCapacity) {
			// Update the over capacity state and the instantaneous calibration
			// status indicator.
			updateOverCapacityControls(isOverCapacity);
		}

		@Override
		public void onReadScaleInformation(int calibration,
				String firmwareVersion, boolean moduleAvailable,
				int unit) {
			updateCalibrationStatusLabel(calibration);
		}

		@Override
		public void onReadBatteryStatus(int batteryStatus) {
			updateBatteryStatus(batteryStatus);
		}

		@Override
		public void onReadRawCalibration(int rawCalStatus,
				double calibration, int unit, int calibrationCombinedLb,
				boolean isOverCapacity) {

			// Update the over capacity and calibration controls based on
			// the instantaneous calibration value.
			updateOverCapacityControls(isOverCapacity);
		}
	};
	
	private ImageView bluetoothStateIcon;
	private TextView calibrationStatusLabel;
	private ImageView batteryStatusNub;
	private ProgressBar batteryStatusProgressBar;
	private TextView overCapacityLabel;
	private boolean mIsOverCapacity;
	/**
	 * Starts at 2, the value that keeps the calibration label hidden. Only 0 and 1 let the
	 * over-capacity logic show or hide that label.
	 */
	private int mCalibrationStatus = 2;
	
	Toast toast;
	View toastView;

	// Used for blinking the over capacity label.
	private final Handler overCapacityHandler = new Handler();
	private final Runnable overCapacityRunnable = new Runnable() {
		boolean toggle = false;
		
		@Override
		public void run() {
			toggle = !toggle;
			// Text and background swap between red and white on each run, so the label alternates
			// between the two colour pairs.
			overCapacityLabel.setTextColor((toggle) ? Color.RED : Color.WHITE);
			overCapacityLabel.setBackgroundColor((!toggle) ? Color.RED : Color.WHITE);
			// Reposts itself every 1500 ms until removed. Both onStop and the switch out of over
			// capacity must remove it, or it keeps running.
			overCapacityHandler.postDelayed(this, 1500L);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wt_status_bar_fragment, container, false);
		
		toastView = inflater.inflate(R.layout.custom_toast, (ViewGroup) v.findViewById(R.id.toast_layout_root));
		
		bluetoothStateIcon = (ImageView)v.findViewById(R.id.wt_statusBarBluetoothStateIcon);
		calibrationStatusLabel = (TextView)v.findViewById(R.id.wt_statusBarCalibrationLabel);
		batteryStatusNub = (ImageView)v.findViewById(R.id.wt_statusBarBatteryNub);
		batteryStatusProgressBar = (ProgressBar)v.findViewById(R.id.wt_statusBarBatteryProgressBar);
		overCapacityLabel = (TextView)v.findViewById(R.id.wt_statusBarOverCapacityLabel);
		
		return v;
	}
	
	@Override
	public void onStart() {

		super.onStart();
		
		// Start listening for and sending bluetooth messages.
		BluetoothHandler.getInstance().registerListener(mScaleMessageListener);

		// Restart the blink that onStop removed, if the scale is still over capacity.
		if (mIsOverCapacity)
			overCapacityHandler.post(overCapacityRunnable);
	}

	@Override
	public void onStop() {

		// Remove the over capacity blink callbacks.
		overCapacityHandler.removeCallbacks(overCapacityRunnable);

		// Stop listening for bluetooth messages.
		BluetoothHandler.getInstance().unregisterListener(mScaleMessageListener);

		// The listener is removed here to match its registration in onStart, so no messages reach
		// this fragment while it is stopped.
		super.onStop();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The bound service must hand back a BluetoothService.ScaleBinder, or this cast throws.
		mService = (BluetoothService.ScaleBinder)service;
		updateDeviceStateControls(mService.getState());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("Prironex debug", "onServiceDisconnected");
		mService = null;
		// Report state 0 so the bar shows disconnected once the service is gone.
		updateDeviceStateControls(0);
	}
	
	@SuppressWarnings("deprecation")
	private void updateDeviceStateControls(int deviceState) {
		
		Resources res = getResources();
		
		// Check to see if the service is available.
		if (mService == null) {
			deviceState = 0;
		}

		//remove any toasts that might be showing, b/c they might have wrong information
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
		
		switch (deviceState) {
		case 0:
			// Display the bluetooth disconnected icon, make the calibration
			// label invisible, make battery status invisible, and make
			// the over capacity invisible, since this value is undefined
			// until the scale is connected.			
			bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_notconnected));
			// Status 2 hides the calibration label while nothing is connected.
			updateCalibrationStatusLabel(2);
			updateBatteryStatusVisibility(View.INVISIBLE);
			updateOverCapacityControls(false);
			break;

		case 1:
			// Display the bluetooth connecting icon.			
			bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_connecting));
			break;

		case 2:
			// Display the bluetooth connected icon.
			bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_connected));
		
			Scale scale = mService.getScale();
			updateCalibrationStatusLabel(scale.getCalibrationStatus());			
			updateBatteryStatus(scale.getBatteryStatus());
			updateOverCapacityControls(scale.isOverCapacity());
			break;
			
		case 3: 
				Log.d(TAG, "updateDeviceStateControls() - Invalid Device Type");
			
				// Need this as a toast b/c it needs to be 
				// displayed when user is doing other things
				toast = new Toast(getActivity());
				toast.setView(toastView);
				toast.setGravity(Gravity.BOTTOM , 0, 50);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
				//the toast does NOT keep showing on its own, so show it again every 2 seconds
				//until the toast is cancelled
				new CountDownTimer(100000, 2000) {
					public void onTick(long millisUntilFinished) {
						if (toast == null) this.cancel();
						else toast.show();
					}
					public void onFinish() {
						if (toast == null) this.cancel();
						else toast.show();
					}	
				}.start();	
				//nothing is connected, so display the same as for the disconnected state
				bluetoothStateIcon.setImageDrawable(res.getDrawable(R.drawable.wt_bluetooth_notconnected));
				updateCalibrationStatusLabel(2);
				updateBatteryStatusVisibility(View.INVISIBLE);
				updateOverCapacityControls(false);

				break;
		default:
			break;
		}
	}
	
	/**
	 * Lets callers hide the invalid-device toast. The re-show timer stops on its next tick.
	 */
	public void cancelToast() {
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
	}
	
	private void updateCalibrationStatusLabel(int calibrationStatus) {
		switch (calibrationStatus) {
		case 0:
			if (!mIsOverCapacity) calibrationStatusLabel.setVisibility(View.VISIBLE);
			else calibrationStatusLabel.setVisibility(View.INVISIBLE);
			break;

		case 1:
			if (!mIsOverCapacity) calibrationStatusLabel.setVisibility(View.VISIBLE);
			else calibrationStatusLabel.setVisibility(View.INVISIBLE);

			break;

		case 2:
			calibrationStatusLabel.setVisibility(View.INVISIBLE);

			break;

		default:
			break;
		}
		
		// Capture this state value for the over capacity functionality.
		mCalibrationStatus = calibrationStatus;
	}
	
	@SuppressWarnings("deprecation")
	private void updateBatteryStatus(int batteryStatus) {
		Resources res = getResources();
		// A freshly loaded drawable has empty bounds until the next layout. Saving the current
		// bounds here lets them be applied to the replacement drawable below.
		Rect bounds = batteryStatusProgressBar.getProgressDrawable().getBounds();
		
		// Greater than 1 shows green, exactly 1 shows red, and 0 or below shows the empty
		// drawables. The same value is then used as the progress.
		if (batteryStatus > 1) {
			batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_green));
			batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_nub));
			
		} else if (batteryStatus > 0 ) {
			batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_red));
			batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_nub));
			
		} else {
			batteryStatusProgressBar.setProgressDrawable(res.getDrawable(R.drawable.wt_battery_status_empty));
			batteryStatusNub.setImageDrawable(res.getDrawable(R.drawable.wt_battery_status_empty_nub));
			
		}
		
		batteryStatusProgressBar.getProgressDrawable().setBounds(bounds);
		
		// Changing the drawable does not redraw by itself, and ProgressBar skips setProgress when
		// the value is unchanged. Stepping through max and 0 first makes sure the final value is
		// drawn with the new drawable, even when batteryStatus equals the previous progress.
		batteryStatusProgressBar.setProgress(batteryStatusProgressBar.getMax());
		batteryStatusProgressBar.setProgress(0);
		batteryStatusProgressBar.setProgress(batteryStatus);
		
		updateBatteryStatusVisibility(View.VISIBLE);
	}

	/**
	 * Sets the visibility of the battery status fields.
	 * @param visibility
	 */
	private void updateBatteryStatusVisibility(int visibility) {
		batteryStatusProgressBar.setVisibility(visibility);
		batteryStatusNub.setVisibility(visibility);
	}
	
	/**
	 * This method update the over capacity controls depending on whether
	 * the scale is in over capacity mode or not.  It also updates the visibility
	 * of the calibration status controls so they are are not visible when
	 * the scale is in over capacity mode.
	 * @param isOverCapacity
	 */
	private void updateOverCapacityControls(boolean isOverCapacity) {
		// Act only on a change. Calling overCapacityRunnable.run() again while it is already
		// blinking would start a second self-reposting chain, and the two chains would toggle
		// against each other.
		if (isOverCapacity != mIsOverCapacity) {
			
			if (isOverCapacity) {
				// Hide the calibration label if the calibration is in
				// a state of calibrated or needs calibration.
				if (mCalibrationStatus == 0 ||
						mCalibrationStatus == 1) {
					calibrationStatusLabel.setVisibility(View.INVISIBLE);
				}

				overCapacityLabel.setVisibility(View.VISIBLE);	
				
				// Start blinking the over capacity label.
				overCapacityRunnable.run();
			} else {
				// Stop blinking the over capacity label.
				overCapacityHandler.removeCallbacks(overCapacityRunnable);

				// Hide the over capacity label.
				overCapacityLabel.setVisibility(View.INVISIBLE);			
				
				// Show the calibration label if the calibration is in
				// a state of calibrated or needs calibration.
				if (mCalibrationStatus == 0 ||
						mCalibrationStatus == 1) {
					calibrationStatusLabel.setVisibility(View.VISIBLE);
				}
			}
			
			// Capture this state value for the update calibration
			// functionality.
			mIsOverCapacity = isOverCapacity;
		}
	}
}
