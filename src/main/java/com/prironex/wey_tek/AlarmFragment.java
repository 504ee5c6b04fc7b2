/*
 * Shows the alarm set point, a status banner and the alarm control buttons, driven both by
 * Bluetooth listener callbacks and by the service binder this fragment receives as a
 * ServiceConnection. Device state updates read the scale through the binder when it reports 2 and
 * clear everything otherwise; with no binder every state is treated as 0. The amount transferred
 * is cached from callbacks and shown only in the paused branch, and the last status and mode are
 * kept so a new amount can be redrawn. Button clicks send alarm commands through the binder.
 */
package com.prironex.wey_tek;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.helper.WeyTekFormula;

/**
 * Displays controls and outputs for alarm operation.
 */
public class AlarmFragment extends Fragment implements ServiceConnection {

	private ViewGroup sectionLayout;
	private TextView statusLabel, sectionLabel, setPointOutput;
	private Button zeroButton, muteButton, unpauseButton, pauseButton,
			cancelButton, exitButton;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; updateDeviceStateControls
	 * treats a null binder as state 0.
	 */
	private BluetoothService.ScaleBinder mService;

	private final BluetoothListener mScaleMessageListener = new BluetoothListener() {

		@Override
		public void onStateChanged(int toState) {
			updateDeviceStateControls(toState);
		}

		@Override
		public void onReadAlarmSetPoint(double setPoint, int unit,
				int setPointCombinedLb) {
			updateSetPointOutput(setPoint, unit, setPointCombinedLb);
		}

		@Override
		public void onScaleModeChanged(Scale scale, int fromMode, int toMode) {
			// The set point is read in the scale's own set-point unit, then shown with the buttons
			// for the new mode.
			int unit = scale.getAlarmSetPointUnit();
			updateSetPointOutput(scale.getAlarmSetPoint(unit), unit,
					scale.getAlarmSetPointCombinedLb());
			updateAlarmStatusControls(scale.getAlarmStatus(), toMode);
		}

		@Override
		public void onScaleAlarmStatusChanged(Scale scale, int fromStatus,
				int toStatus) {
			int unit = scale.getAlarmSetPointUnit();
			updateSetPointOutput(scale.getAlarmSetPoint(unit), unit,
					scale.getAlarmSetPointCombinedLb());
			updateAlarmStatusControls(toStatus, scale.getMode());
		}

		@Override
		public void onReadAlarmPreviousTransferred(double previousTransferred,
				int unit, int previousTransferredCombinedLb) {
			// Cached and redrawn with the last status and mode, so the paused banner shows the new
			// amount at once.
			mAmountTransferred = previousTransferred;
			mAmountTransferredUnit = unit;
			mAmountTransferredCombinedLb = previousTransferredCombinedLb;
			updateAlarmStatusControls(mStatus, mMode);
		}

		@Override
		public void onReadAlarmAmountTransferred(int alarmStatus,
				double amountTransferred, int unit,
				int amountTransferredCombinedLb, boolean isOverCapacity) {
			// Only cached here; it shows up at the next status redraw.
			mAmountTransferred = amountTransferred;
			mAmountTransferredUnit = unit;
			mAmountTransferredCombinedLb = amountTransferredCombinedLb;
		}

		@Override
		public void onAudibleAlarmStarted() {
            Log.d("Prironex debug","AlarmFragment - AlarmStarted()");
			// Kept so updateAlarmStatusControls can show the mute button again on each redraw
			// while the alarm sounds.
			mAlarmPlaying = true;
			muteButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAudibleAlarmStopped() {
            Log.d("Prironex debug","AlarmFragment - AlarmStopped()");
			mAlarmPlaying = false;
			muteButton.setVisibility(View.GONE);
		}
	};

	/**
	 * Cache of the latest transferred amount, its unit and combined-lb part; mStatus and mMode
	 * hold the last values passed to updateAlarmStatusControls.
	 */
	private boolean mAlarmPlaying = false;
	private double mAmountTransferred = 0;
	private int mAmountTransferredUnit = 0;
    private int mAmountTransferredCombinedLb = 0;
	private int mStatus = 0;
	private int mMode = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.wt_alarm_fragment, container, false);

		statusLabel = (TextView) v.findViewById(R.id.wt_alarmStatusLabel);
		sectionLayout = (ViewGroup) v.findViewById(R.id.wt_alarmSectionLayout);
		sectionLabel = (TextView) v.findViewById(R.id.wt_alarmSectionLabel);
		setPointOutput = (TextView) v.findViewById(R.id.wt_alarmSetPointOutput);

		zeroButton = (Button) v.findViewById(R.id.wt_alarmZeroButton);
		zeroButton.setOnClickListener(onZeroListener);

		muteButton = (Button) v.findViewById(R.id.wt_alarmMuteButton);
		muteButton.setOnClickListener(onMuteListener);

		unpauseButton = (Button) v.findViewById(R.id.wt_alarmUnpauseButton);
		unpauseButton.setOnClickListener(onUnpauseListener);

		pauseButton = (Button) v.findViewById(R.id.wt_alarmPauseButton);
		pauseButton.setOnClickListener(onPauseListener);

		cancelButton = (Button) v.findViewById(R.id.wt_alarmCancelButton);
		cancelButton.setOnClickListener(onCancelListener);

		exitButton = (Button) v.findViewById(R.id.wt_alarmExitButton);
		exitButton.setOnClickListener(onExitListener);

		/** Start the UI in the disconnected state */
		updateDeviceStateControls(0);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while started, so callbacks never reach views between onStop and
		// onStart.
		BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		BluetoothHandler.getInstance().unregisterListener(
				mScaleMessageListener);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Syncs the controls to the binder's current state at once rather than waiting for the
		// next state callback.
		mService = (BluetoothService.ScaleBinder) service;
		int state = mService.getState();
		updateDeviceStateControls(state);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		updateDeviceStateControls(0);
	}

	private void updateDeviceStateControls(int deviceState) {
		// Forcing 0 keeps case 2, which calls mService.getScale(), from running without a binder.
		if (mService == null) {
			deviceState = 0;
		}

		switch (deviceState) {
		case 0:
		case 1:
			// The cache is cleared before the redraw; status 0 and mode 0 show no banner or
			// buttons and hide the section.
			mAmountTransferred = 0;
			mAmountTransferredUnit = 0;
            mAmountTransferredCombinedLb = 0;
			updateAlarmStatusControls(0, 0);
			setButtonVisibility(View.GONE);
			break;
		case 2: // connected: show the scale's current alarm values
			// Loads set point, amount transferred and status straight from the scale, so the
			// screen is right even without earlier callbacks.
			Scale scale = mService.getScale();

			int unit = scale.getAlarmSetPointUnit();
			updateSetPointOutput(scale.getAlarmSetPoint(unit), unit,
					scale.getAlarmSetPointCombinedLb());

			unit = scale.getAlarmAmountTransferredUnit();
			mAmountTransferred = scale.getAlarmAmountTransferred(unit);
			mAmountTransferredUnit = unit;
			mAmountTransferredCombinedLb = scale
					.getAlarmAmountTransferredCombinedLb();
			updateAlarmStatusControls(scale.getAlarmStatus(), scale.getMode());
			break;
		case 3:
			mAmountTransferred = 0;
			mAmountTransferredUnit = 0;
            mAmountTransferredCombinedLb = 0;
			updateAlarmStatusControls(0, 0);
			setButtonVisibility(View.GONE);
			break;
		}
	}

	private void updateSetPointOutput(double setPoint, int unit,
			int setPointCombinedLb) {

		// One line combining the value, its unit and the combined-lb part.
		String formattedWeight = WeyTekFormula.formatWeightSingleLine(setPoint,
				unit, setPointCombinedLb);
		setPointOutput.setText(formattedWeight);
	}

	/**
	 * To change the status panel message and background color based on the
	 * status of the scale.
	 */
	private void updateAlarmStatusControls(int alarmStatus, int mode) {
        // Invisible by default
		Resources res = getResources();
		// Order matters: everything is hidden first and each matching bit re-shows its own
		// controls; the mute button is outside setButtonVisibility, so only mAlarmPlaying shows it
		// here.
		setButtonVisibility(View.GONE);
		statusLabel.setVisibility(View.INVISIBLE);

		if (mAlarmPlaying)
			muteButton.setVisibility(View.VISIBLE);

		/** Transition into Paused mode */
		if (Scale.checkAlarmStatus(alarmStatus, 128)) {
			zeroButton.setVisibility(View.VISIBLE);
			unpauseButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			String formattedWeight = WeyTekFormula.formatWeightSingleLine(
					mAmountTransferred, mAmountTransferredUnit,
					mAmountTransferredCombinedLb);
			statusLabel.setText(res.getString(R.string.wt_alarmAmountTransferredLabel)
					+ ": " + formattedWeight);
			statusLabel.setBackgroundColor(Color.GREEN);
			statusLabel.setTextColor(Color.BLACK);
			statusLabel.setVisibility(View.VISIBLE);

			sectionLabel.setText(R.string.wt_alarmStatusPaused);
		} else {
			sectionLabel.setText(R.string.wt_alarm);
		}

		/** Transition into Pre-Alarm mode */
		if (Scale.checkAlarmStatus(alarmStatus, 16)) {
			// Each later branch hides the buttons again, so the last matching bit wins: with 128
			// and 16 both set, pause and cancel show with the pre-alarm text, though the section
			// title stays on the paused text.
			setButtonVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			statusLabel.setText(R.string.wt_alarmStatusPreAlarm);
			statusLabel.setBackgroundColor(Color.GREEN);
			statusLabel.setTextColor(Color.BLACK);
			statusLabel.setVisibility(View.VISIBLE);
		}

		/** Transition into Low Flow mode */
		if (Scale.checkAlarmStatus(alarmStatus,
				8)) {
			setButtonVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			statusLabel.setText(R.string.wt_alarmStatusLowFlow);
			statusLabel.setBackgroundColor(Color.YELLOW);
			statusLabel.setTextColor(Color.BLACK);
			statusLabel.setVisibility(View.VISIBLE);
		}

		/** Transition into Cancelled mode */
		if (Scale.checkAlarmStatus(alarmStatus,
				64)) {
			setButtonVisibility(View.GONE);
			exitButton.setVisibility(View.VISIBLE);

			statusLabel.setText(R.string.wt_alarmStatusCancelled);
			statusLabel.setBackgroundColor(Color.RED);
			statusLabel.setTextColor(Color.WHITE);
			statusLabel.setVisibility(View.VISIBLE);
		}

		/** Transition into Complete mode */
		if (Scale.checkAlarmStatus(alarmStatus,
				32)) {
			setButtonVisibility(View.GONE);
			exitButton.setVisibility(View.VISIBLE);

			statusLabel.setText(R.string.wt_alarmStatusComplete);
			statusLabel.setBackgroundColor(Color.GREEN);
			statusLabel.setTextColor(Color.BLACK);
			statusLabel.setVisibility(View.VISIBLE);
        }

		// With no status bits but a nonzero mode, pause and cancel are offered.
		if (!Scale.hasAlarmStatus(alarmStatus) && mode != 0) {
			setButtonVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
		}

		// INVISIBLE rather than GONE keeps the section's space, so the layout does not shift when
		// the mode returns to 0.
		sectionLayout.setVisibility(mode != 0 ? View.VISIBLE
				: View.INVISIBLE);

		// Stored so onReadAlarmPreviousTransferred can redraw with the same status and mode.
		mStatus = alarmStatus;
		mMode = mode;
	}

	/**
	 * Covers the five command buttons only; mute is handled on its own through mAlarmPlaying.
	 */
	private void setButtonVisibility(int visibiliity) {
		for (View view : new View[] { zeroButton, unpauseButton, pauseButton,
				cancelButton, exitButton }) {
			view.setVisibility(visibiliity);
		}
	}

	private final OnClickListener onZeroListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sends the command through the binder; the screen changes when the scale reports its
			// new status back through the listener.
			mService.zeroScale();
		}
	};

	private final OnClickListener onMuteListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The service is gone once the scale disconnects.
			if (mService != null)
				mService.muteAudibleAlarm();
		}
	};

	private final OnClickListener onUnpauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mService.unpauseAlarm();
		}
	};

	private final OnClickListener onPauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mService.pauseAlarm();
		}
	};

	private final OnClickListener onCancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mService.cancelAlarm();
		}
	};

	private final OnClickListener onExitListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A completed alarm offers to save the project; otherwise just leave the alarm
			if (Scale.checkAlarmStatus(
					mService.getScale().getAlarmStatus(),
					32)) {
				// Mutes before saving; the cast needs the host activity to be a StatusBarActivity.
				mService.muteAudibleAlarm();
				((StatusBarActivity) getActivity()).saveProjectAs();
			} else {
				// Every status other than 32 ends the alarm on the scale instead.
				mService.exitAlarm();
			}
		}
	};
}
