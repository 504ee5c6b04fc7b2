/*
 * Drives the alarm screen for a Bluetooth scale: it mirrors the scale's alarm status into button
 * visibility and a coloured status label, and sends the user's zero, mute, pause, unpause, cancel
 * and exit taps to the bound service. Scale events arrive through mScaleMessageListener, which is
 * registered with BluetoothHandler in onStart and removed in onStop. customThreadProcess
 * alternates between redrawing the status controls and writing the elapsed-time text, always on
 * the UI thread. mService stays null until the activity calls setServiceReference, and until then
 * the state-based redraw falls back to the idle layout. The static alarmState is written by the
 * click handlers, onCreateView and updateAlarmStatusControls.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.StatusBarActivity;
import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.helper.WeyTekFormula;

/**
 * Fragment control panel for Alarm system to track liquid transfer amount
 * Some application logic is implemented to direct communication with Bluetooth Scale.
 */

public class AlarmFragment extends TimerFragment {
	
	public static final String TAG_ALARM = "AlarmFragment";
	
	/**
	 * States of the alarm as the UI sees them. The declaration order matters: customThreadProcess
	 * compares ordinals and writes the timer text only for the states strictly between
	 * AlarmNotActive and AlarmCancelled (Running, LowFlow, PreAlarm, Paused).
	 */
	public enum AlarmFragmentState
	{
		AlarmNotActive,
		AlarmRunning,
		AlarmRunningLowFlow,
		AlarmRunningPreAlarm,
		AlarmPaused,
		AlarmCancelled,
		AlarmCompleted
	}
	
	/**
	 * Static, so it is shared by every instance and keeps its value after this fragment's view is
	 * gone.
	 */
	public static AlarmFragmentState alarmState = AlarmFragmentState.AlarmNotActive;
    
	/* Fields */
	private static int flashCounter = 0;
	/**
	 * Set only by the audible-alarm callbacks; updateAlarmStatusControls reads it to bring back
	 * the mute button and the status label on every redraw.
	 */
	private boolean mAlarmPlaying = false;
    
    private BluetoothService.ScaleBinder mService;
    /**
     * Cached amount and unit; the paused label is built from these rather than read from the scale
     * at draw time.
     */
    private double mAmountTransferred = 0;
    private int mAmountTransferredUnit = 0;
    /**
     * mStatus and mMode are stored at the end of every updateAlarmStatusControls call so a later
     * callback can redraw without asking the scale.
     */
    private int mStatus = 0;
    private int mMode = Scale.MODE_TEST;

    /* Controls */
    private TextView sectionLabel;
    private ViewGroup sectionLayout;
    private TextView statusLabel;
    private TextView setPointOutput;
    private Button zeroButton;
    private Button muteButton;
    private Button unpauseButton;
    private Button pauseButton;
    private Button cancelButton;
    private Button exitButton;
    
    /**
     * ScaleMessageListener listens for messages from the Bluetooth scale related
     * to alarm status then does whatever it needs to do to update the application
     * state and/or UI appropriately.
     */
    private final BluetoothListener mScaleMessageListener = new BluetoothListener() {
		
		@Override
		public void onStateChanged(int state) {
			updateDeviceStateControls(state);
		}
		
		@Override
		public void onReadAlarmSetPoint(double setPoint, int unit) {
			updateSetPointOutput(setPoint, unit);
		}

		@Override
		public void onScaleModeChanged(Scale scale, int previousMode, int newMode) {
			// The set point is requested in the scale's own set-point unit, so the value and unit
			// passed on always match.
			int unit = scale.getAlarmSetPointUnit();			
			updateSetPointOutput(scale.getAlarmSetPoint(unit), unit);
			updateAlarmStatusControls(scale.getAlarmStatus(), newMode);
		}

		@Override
		public void onScaleAlarmStatusChanged(Scale scale, int previousStatus, int newStatus) {
			int unit = scale.getAlarmSetPointUnit();
			updateSetPointOutput(scale.getAlarmSetPoint(unit), unit);
			updateAlarmStatusControls(newStatus, scale.getMode());			
		}

		@Override
		public void onReadAlarmPreviousTransferred(double amount, int unit) {
        	// Redraws with the cached status and mode so that a paused label picks up the newly
        	// read amount straight away.
        	mAmountTransferred = amount;
        	mAmountTransferredUnit = unit;
        	updateAlarmStatusControls(mStatus, mMode);
		}

		@Override
		public void onReadAlarmAmountTransferred(int alarmStatus, double amount, int unit, boolean overCapacity) {
			// Only caches the values; they appear at the next redraw, for example the next even
			// pass of customThreadProcess.
			mAmountTransferred = amount;
			mAmountTransferredUnit = unit;
		}

		@Override
        public void onAudibleAlarmStarted() {
            Log.d("Prironex debug", "AlarmFragment - AlarmStarted()");
            mAlarmPlaying = true;	
            // The mute button is not part of setButtonVisibility, so these two callbacks and
            // mAlarmPlaying are what control it.
            muteButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAudibleAlarmStopped() {
            Log.d("Prironex debug", "AlarmFragment - AlarmStopped()");
            mAlarmPlaying = false;
            muteButton.setVisibility(View.GONE);
        }
		
	};

    private final View.OnClickListener onZeroListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mService.zeroScale();
        }
    };

    private final View.OnClickListener onMuteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mService.muteAudibleAlarm();
        }
    };

    private final View.OnClickListener onUnpauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mService.unpauseAlarm();
            // Timer, state and label change here at once rather than waiting for the scale's
            // status callback, and the label shows the timer text instead of the green paused
            // banner.
            resumeTimer();
            alarmState = AlarmFragmentState.AlarmRunning;
            statusLabel.setBackgroundColor(Color.TRANSPARENT);
   		 	statusLabel.setText(timeToString());
        }
    };

    private final View.OnClickListener onPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the command and the timer change here; alarmState and the paused banner follow
            // once the scale reports a paused status to updateAlarmStatusControls.
            mService.pauseAlarm();
            pauseTimer();
        }
    };

    private final View.OnClickListener onCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mService.cancelAlarm();
            statusLabel.setVisibility(View.INVISIBLE);
            stopTimer();
        }
    };
    
    private final View.OnClickListener onExitListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
	        Scale scale = mService.getScale();
	        int status = scale.getAlarmStatus();
	        
	        // A completed alarm is muted and saved through the host activity, which must be a
	        // StatusBarActivity or the cast fails; any other status sends exitAlarm instead.
	        if(Scale.checkAlarmStatus(status, Scale.ALARM_STATUS_COMPLETE))
	        {
        		mService.muteAudibleAlarm();
        		// Saving Data
        		((StatusBarActivity) getActivity()).saveProjectAlarmMode();
            }
            else 
            {
            	mService.exitAlarm();
            }
            
            //Clear timer
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("keyElapsedTime", 0);
            editor.commit();
            
            statusLabel.setVisibility(View.INVISIBLE);
            alarmState = AlarmFragmentState.AlarmNotActive;
		}
    	
    };

    /**
     * onCreateView() binds the controls, resets them to the idle state and
     * starts the timer.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call runs for its side effects only; its returned view is ignored and this
        // layout is used instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.wt_alarm_fragment, container, false);
        
        statusLabel = view.findViewById(R.id.wt_alarmStatusLabel);
        sectionLayout = view.findViewById(R.id.wt_alarmSectionLayout);
        sectionLabel = view.findViewById(R.id.wt_alarmSectionLabel);
        setPointOutput = view.findViewById(R.id.wt_alarmSetPointOutput);
        zeroButton = view.findViewById(R.id.wt_alarmZeroButton);
        zeroButton.setOnClickListener(onZeroListener);
        muteButton = view.findViewById(R.id.wt_alarmMuteButton);
        muteButton.setOnClickListener(onMuteListener);
        unpauseButton = view.findViewById(R.id.wt_alarmUnpauseButton);
        unpauseButton.setOnClickListener(onUnpauseListener);
        pauseButton = view.findViewById(R.id.wt_alarmPauseButton);
        pauseButton.setOnClickListener(onPauseListener);
        cancelButton = view.findViewById(R.id.wt_alarmCancelButton);
        cancelButton.setOnClickListener(onCancelListener);
        exitButton = view.findViewById(R.id.wt_alarmExitButton);
        exitButton.setOnClickListener(onExitListener);
        
        //Set status Label here
        updateDeviceStateControls(0);
        
        // alarmState is set to AlarmRunning on every view creation whatever the scale reports; the
        // next status redraw corrects it.
        startTimer();
        alarmState = AlarmFragmentState.AlarmRunning;
        
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
        // Without a service the state is treated as 0, which draws the idle layout.
        int state = mService == null ? 0 : mService.getState();
        updateDeviceStateControls(state);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once unregistered, scale events no longer reach the views between onStop and the next
        // onStart.
        BluetoothHandler.getInstance().unregisterListener(mScaleMessageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Alternately refreshes the alarm status controls and the timer text,
     * then sleeps before the next pass.
     */
    @Override
	protected void customThreadProcess() throws InterruptedException
    {
    	// The activity can be null when this runs detached, so each UI post is skipped in that
    	// case.
    	Activity activity = getActivity();
    	int sleepDuration = 500;
    	
    	// Even passes redraw the status controls and odd passes write the timer text. At the
    	// default 500 ms per pass, each of the two happens once a second.
    	if (flashCounter % 2 == 0) {
    		if (activity != null)
            {
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				    	// Nothing to show until the activity calls setServiceReference.
				    	if (mService == null)
				    		return;
				    	Scale scale = mService.getScale();
				    	updateAlarmStatusControls(scale.getAlarmStatus(), scale.getMode());
	                }
				});    			
            }
    	}
    	else {
    		
    		// The timer string is built on the calling thread before posting, so the UI runnable
    		// only sets text.
    		final String timerString = timeToString();
    		
    		if (activity != null)
            {
				activity.runOnUiThread(new Runnable() {
				    public void run() {
				 
				        // Ordinal comparison: PreAlarm (ordinal 3) is greater than AlarmNotActive
				        // (0) and less than AlarmCancelled (5), so the timer text is shown;
				        // Completed (6) fails the second test and keeps its banner.
				        if(alarmState.compareTo(AlarmFragmentState.AlarmNotActive) > 0 && 
		    					alarmState.compareTo(AlarmFragmentState.AlarmCancelled) < 0)
				    		statusLabel.setText(timerString);
	                }
				});    			
            } 
    	}
	    
    	// Refresh faster while the alarm is running without pause, pre-alarm or low flow
        if (mService != null)
        {

        	Scale scale = mService.getScale();
        	
        	// mTimerPaused comes from the base class. When the timer is paused, or the status is
        	// low flow or pre-alarm, each pass waits 1000 ms, so the status redraw happens every 2
        	// s.
        	if (mTimerPaused || Scale.checkAlarmStatus(scale.getAlarmStatus(), Scale.ALARM_STATUS_LOW_FLOW) || 
        			Scale.checkAlarmStatus(scale.getAlarmStatus(), Scale.ALARM_STATUS_PRE_ALARM))
        	{
        		sleepDuration = 1000;
        	}
        }
        
        Thread.sleep(sleepDuration);
        // flashCounter is static, so all instances share one parity. After overflow to
        // Integer.MIN_VALUE, MIN_VALUE % 2 is 0 and odd negatives give -1, so the alternation
        // still holds.
        flashCounter++;
    }
    
	/**
     * setServiceReference() is called by the activity to provide access to the service instance.
     * 
     * @param service The service instance.
     */
    public void setServiceReference(BluetoothService.ScaleBinder service)
    {
        // Controls are not redrawn here; the new service is first used on the next onStart or even
        // pass of customThreadProcess.
        mService = service;
    }
    
    private void updateDeviceStateControls(int state) {
        
        // Forcing the state to 0 when there is no service means case 2 never dereferences a null
        // mService.
        if (mService == null)
        	state = 0;

        // Only state 2 reads the scale. States 0, 1 and 3 reset the cached amount and show the
        // idle layout, and any other value leaves the controls as they are.
        switch (state) {
	        case 2: {
	            Scale scale = mService.getScale();
	            int setPointUnit = scale.getAlarmSetPointUnit();
	            updateSetPointOutput(scale.getAlarmSetPoint(setPointUnit), setPointUnit);
	            int transferredUnit = scale.getAlarmAmountTransferredUnit();
	            // The transferred amount is cached before the redraw so a paused label shows the
	            // current figure.
	            mAmountTransferred = scale.getAlarmAmountTransferred(transferredUnit);
	            mAmountTransferredUnit = transferredUnit;
	            updateAlarmStatusControls(scale.getAlarmStatus(), scale.getMode());
	            break;
	        }
	        case 0:
	        case 1:
	        case 3:
	            mAmountTransferred = 0;
	            mAmountTransferredUnit = 0;
	            updateAlarmStatusControls(0, Scale.MODE_TEST);
	            setButtonVisibility(View.GONE);
	            break;
        }

    }

    private void updateSetPointOutput(double amount, int unit) {
    	setPointOutput.setText(WeyTekFormula.formatWeightSingleLine(amount, unit));
    }

    private void updateAlarmStatusControls(int status, int mode) {

        
    	// Hides all five action buttons first; each matching status check below then shows its own
    	// set again.
    	setButtonVisibility(View.GONE);
        
    	if (mAlarmPlaying)
    	{
    		muteButton.setVisibility(View.VISIBLE);
    		statusLabel.setVisibility(View.VISIBLE);
    	}

        // The checks are independent ifs, so when a status matches several of them the later block
        // wins. For a status that is both paused and complete, the paused buttons are hidden
        // again, only exit shows, and alarmState ends as AlarmCompleted.
        if (Scale.checkAlarmStatus(status, Scale.ALARM_STATUS_PAUSED)) {
        	// Setting the base mTimerPaused flag also makes customThreadProcess use the 1000 ms
        	// sleep.
        	mTimerPaused = true;
        	alarmState = AlarmFragmentState.AlarmPaused;
            zeroButton.setVisibility(View.VISIBLE);
            unpauseButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            statusLabel.setBackgroundColor(Color.GREEN);
            statusLabel.setTextColor(Color.BLACK);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(getString(R.string.wt_alarmAmountTransferredLabel) + ": " + WeyTekFormula.formatWeightSingleLine(mAmountTransferred, mAmountTransferredUnit));
            sectionLabel.setText(R.string.wt_alarmStatusPaused);
        }
        else {
        	sectionLabel.setText(R.string.wt_alarm);
        	// In test mode the status label is hidden unless a later check shows it again.
        	statusLabel.setVisibility(mode == Scale.MODE_TEST ? View.INVISIBLE : View.VISIBLE);
        }

        if (Scale.checkAlarmStatus(status, Scale.ALARM_STATUS_PRE_ALARM)) {
        	alarmState = AlarmFragmentState.AlarmRunningPreAlarm;
            setButtonVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.wt_alarmStatusPreAlarm);
            statusLabel.setBackgroundColor(Color.GREEN);
            statusLabel.setTextColor(Color.BLACK);
            statusLabel.setVisibility(View.VISIBLE);
        }
        
        if (Scale.checkAlarmStatus(status, Scale.ALARM_STATUS_LOW_FLOW)) {
        	alarmState = AlarmFragmentState.AlarmRunningLowFlow;
            setButtonVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.wt_alarmStatusLowFlow);
            statusLabel.setBackgroundColor(Color.YELLOW);
            statusLabel.setTextColor(Color.BLACK);
            statusLabel.setVisibility(View.VISIBLE);
        }

        if (Scale.checkAlarmStatus(status, Scale.ALARM_STATUS_CANCELED)) {
        	mTimerPaused = true;
        	alarmState = AlarmFragmentState.AlarmCancelled;
            setButtonVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.wt_alarmStatusCancelled);
            statusLabel.setBackgroundColor(Color.RED);
            statusLabel.setTextColor(Color.WHITE);
            statusLabel.setVisibility(View.VISIBLE);
        }
        
        if (Scale.checkAlarmStatus(status, Scale.ALARM_STATUS_COMPLETE)) {
        	alarmState = AlarmFragmentState.AlarmCompleted;
            setButtonVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.wt_alarmStatusComplete);
            statusLabel.setBackgroundColor(Color.GREEN);
            statusLabel.setTextColor(Color.BLACK);
            statusLabel.setVisibility(View.VISIBLE);
            // stopTimer runs on every redraw while the status stays complete, not just the first
            // one.
            stopTimer();
            
            if (mAlarmPlaying)
            	muteButton.setVisibility(View.VISIBLE);
        }

        // With no alarm status outside test mode, the alarm is treated as running, so only pause
        // and cancel are offered.
        if (!Scale.hasAlarmStatus(status) && mode != Scale.MODE_TEST) {
            setButtonVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }
        
        // Test mode hides the whole section, whatever the status checks set.
        sectionLayout.setVisibility(mode == Scale.MODE_TEST ? View.INVISIBLE : View.VISIBLE);

        // cache for later
        mStatus = status;
        mMode = mode;
    }

    private void setButtonVisibility(int visibility) {
        // The mute button is left out on purpose; mAlarmPlaying and the audible callbacks decide
        // its visibility.
        View[] buttons = { zeroButton, unpauseButton, pauseButton, cancelButton, exitButton };
        for (View v: buttons)
            v.setVisibility(visibility);
    }

}
