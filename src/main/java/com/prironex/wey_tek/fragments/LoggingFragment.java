/*
 * Shows a running log of how much weight has been moved on a Bluetooth scale, with a timer and
 * pause, resume, zero and stop controls. Scale readings arrive through a listener that is
 * registered between onStart and onStop. Each reading is stored, then turned into an amount
 * transferred: the change from a baseline reading plus an offset carried over from earlier run
 * segments. customThreadProcess, run by the inherited timer, refreshes the timer text and
 * alternates it with the amount while paused. The logging state is static so a recreated fragment
 * can restore its paused look, and stopping hands off to the activity to save and to a delegate
 * set through setLoggingDelegate.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.os.Bundle;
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

public class LoggingFragment extends TimerFragment {

    public static final String TAG_LOGGING = "LoggingFragment";
    /**
     * Static, so every instance shares this count and it keeps counting when the fragment is
     * recreated; even values show the transferred amount and odd values show the timer.
     */
    private static int flashCounter = 0;
    private Button pauseResumeButton;
    private Button stopLogButton;
    private Button zeroLogButton;

    private TextView timerTextView;
    private TextView loggingTextView;

    /**
     * Baseline that amounts are measured from; it is set from the first reading and reset to the
     * current reading on each resume.
     */
    private double mLogZero = 0;
    private double mCurrentScaleReading = 0;
    /**
     * Amount transferred up to the last pause, added back after resume so the total carries across
     * pauses.
     */
    private double mStoredOffsetValue = 0;
    private double mAmountTransferred = 0;
    /**
     * Keeps the first-reading baseline from being taken more than once, even when that first
     * reading is zero.
     */
    private boolean mInitialLogZeroSet = false;
    private int mAmountTransferredUnit = 0;

    private HomeFragment.OnLoggingEventListener mLoggingDelegate;
    private BluetoothService.ScaleBinder mService;

    /**
     * Static so it survives the fragment being recreated; onCreateView reads it to restore the
     * paused look.
     */
    public static LoggingFragmentState loggingState = LoggingFragmentState.LoggingNotActive;

    public enum LoggingFragmentState {
        LoggingNotActive,
        LoggingRunning,
        LoggingPaused,
        LoggingCancelled
    }

    //Bluetooth Listener to get data
    private final BluetoothListener m_ScaleListener = new BluetoothListener() {
        @Override
        public void onScaleWeightChanged(Scale scale, double weight, int unit) {
            // The reading must be stored first, because the calculation reads mCurrentScaleReading
            // and the unit set here.
            storeScaleReading(weight, unit);
            calculateAmountTransferred();
        }
    };

    private final View.OnClickListener loggingOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // This button is only visible while paused. Setting the local reading to zero
                // means a resume before the next scale update takes zero as its new baseline.
                case R.id.wt_loggingZeroButton:
                    if (mService != null) {
                        mService.zeroScale();
                    }
                    mCurrentScaleReading = 0;
                    break;
                case R.id.wt_stopLogButton:
                    stopTimer();
                    // Reset to LoggingNotActive so a later onCreateView starts a fresh running
                    // log. mLoggingDelegate must have been set through setLoggingDelegate before
                    // this.
                    loggingState = LoggingFragmentState.LoggingNotActive;
                    ((StatusBarActivity)getActivity()).saveProjectAs();
                    mLoggingDelegate.onLoggingStopped();
                    break;
                case R.id.wt_pauseResumeButton:
                    if (!mTimerPaused) {
                        pauseTimer();
                        loggingState = LoggingFragmentState.LoggingPaused;
                        // Saves the total so far; calculateAmountTransferred stops updating while
                        // paused, and this value is added back after resume.
                        mStoredOffsetValue = mAmountTransferred;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                timerTextView.setBackgroundColor(0xff00ff00);
                                loggingTextView.setText(getString(R.string.wt_paused_Logging));
                                pauseResumeButton.setText(getString(R.string.wt_resume_Logging));
                                zeroLogButton.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        resumeTimer();
                        loggingState = LoggingFragmentState.LoggingRunning;
                        // The latest reading becomes the new baseline, so weight added or zeroed
                        // while paused is not counted. For example, with 5 stored and the scale
                        // zeroed to 0 during the pause, a reading of 3 after resume gives 8.
                        mLogZero = mCurrentScaleReading;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                timerTextView.setText(timeToString());
                                timerTextView.setBackgroundColor(0xffffffff);
                                loggingTextView.setText(getString(R.string.wt_logging));
                                pauseResumeButton.setText(getString(R.string.wt_pause_Logging));
                                zeroLogButton.setVisibility(View.GONE);
                            }
                        });
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.wt_logging_fragment, container, false);

        pauseResumeButton = rootView.findViewById(R.id.wt_pauseResumeButton);
        pauseResumeButton.setOnClickListener(loggingOnClickListener);

        stopLogButton = rootView.findViewById(R.id.wt_stopLogButton);
        stopLogButton.setOnClickListener(loggingOnClickListener);

        zeroLogButton = rootView.findViewById(R.id.wt_loggingZeroButton);
        zeroLogButton.setOnClickListener(loggingOnClickListener);

        //Time Stamp
        timerTextView = rootView.findViewById(R.id.textTimer);

        loggingTextView = rootView.findViewById(R.id.wt_loggingTextView);

        //Start the Timer
        startTimer();

        //Detect prior Logging state
        if (LoggingFragment.loggingState == LoggingFragmentState.LoggingNotActive) {
            // A fresh log starts running; a paused log keeps its state, and only its widgets are
            // restyled here.
            loggingState = LoggingFragmentState.LoggingRunning;
        } else if (loggingState == LoggingFragmentState.LoggingPaused) {
            timerTextView.setBackgroundColor(0xff00ff00);
            loggingTextView.setText(getString(R.string.wt_paused_Logging));
            pauseResumeButton.setText(getString(R.string.wt_resume_Logging));
            zeroLogButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    public void onStart() {
        super.onStart();
        // Readings only reach this fragment while it is started.
        BluetoothHandler.getInstance().registerListener(m_ScaleListener);
    }

    public void onStop() {
        super.onStop();
        BluetoothHandler.getInstance().unregisterListener(m_ScaleListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (loggingState == LoggingFragmentState.LoggingRunning) {
            pauseResumeButton.setText(getString(R.string.wt_loggingPause));
        } else if (loggingState == LoggingFragmentState.LoggingPaused) {
            pauseResumeButton.setText(getString(R.string.wt_resume_Logging));
            timerTextView.setBackgroundColor(0xff00ff00);
            loggingTextView.setText(getString(R.string.wt_paused_Logging));
        }
        super.onResume();
    }

    @Override
    protected void customThreadProcess() throws InterruptedException {
        final Activity activity = getActivity();
        // While paused, each pass alternates the timer text with the amount transferred, showing
        // each for one second.
        if (mTimerPaused) {

            if (flashCounter % 2 == 0) {

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            timerTextView.setText(getString(R.string.wt_alarmAmountTransferredLabel) + ": " + WeyTekFormula.formatLoggingWeightSingleLine(mAmountTransferred, mAmountTransferredUnit));
                        }
                    });
                }
            } else {
                // The time string is built on the timer thread, and only the setText call runs on
                // the UI thread.
                final String timerString = timeToString();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            timerTextView.setText(timerString);
                        }
                    });
                }
            }
            flashCounter++;
            Thread.sleep(1000);
        } else {
            try {
                final String timerString = timeToString();
                // getActivity can be null once the fragment is detached, so the UI update is
                // skipped then.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            timerTextView.setText(timerString);
                        }
                    });
                }
                Thread.sleep(500);
                // An interrupt from stopTimer passes on and ends the timer thread.
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the display unit from the connected scale and passes the binder on to
     * BluetoothHandler, even when it is null.
     */
    public void setServiceReference(BluetoothService.ScaleBinder service) {
        mService = service;
        if (mService != null) {
            mAmountTransferredUnit = mService.getScale().getAlarmAmountTransferredUnit();
        }
        BluetoothHandler.getInstance().setServiceReference(mService);
    }

    public int getTransferredUnit() {
        return mAmountTransferredUnit;
    }

    /**
     * While paused, this returns the raw scale reading so the effect of zeroing can be seen; while
     * running, it returns the computed transferred amount.
     */
    public double getCurrentCalculatedWeight() {
        if (mTimerPaused) {
            return mCurrentScaleReading;
        }
        return mAmountTransferred;
    }

    public double getAmountTransferred() {
        return mAmountTransferred;
    }

    public void setLoggingDelegate(HomeFragment.OnLoggingEventListener delegate) {
        mLoggingDelegate = delegate;
    }

    private void storeScaleReading(double weight, int unit) {
        mAmountTransferredUnit = unit;
        mCurrentScaleReading = weight;
        // Only the first reading sets the baseline, and only if a resume has not already set one.
        if (mLogZero == 0 && !mInitialLogZeroSet) {
            mLogZero = mCurrentScaleReading;
            mInitialLogZeroSet = true;
        }
    }

    private void calculateAmountTransferred() {
        // Skipped while paused, so the amount stays at the value saved as the offset.
        if (loggingState != LoggingFragmentState.LoggingPaused) {
            if (mAmountTransferredUnit == Scale.UNIT_POUNDS_AND_OUNCES) {
                // Weights are pounds.ounces; convert to total ounces, compute, then convert back
                double current = (int) mCurrentScaleReading * 16 + (mCurrentScaleReading % 1) * 100;
                // Example: 3.02 gives 50 oz and zero 1.10 gives 26 oz. With no offset that is 24
                // oz, and the last line turns it into 1 + 8/100 = 1.08.
                double zero = (int) mLogZero * 16 + (mLogZero % 1) * 100;
                // The stored offset is in the same pounds.ounces form and gets the same
                // conversion.
                double stored = (int) mStoredOffsetValue * 16 + (mStoredOffsetValue % 1) * 100;
                double calculated = (current - zero) + stored;
                // Whole pounds come from dividing by 16, then the leftover ounces go after the
                // decimal point as hundredths.
                mAmountTransferred = (int) (calculated / 16) + ((calculated % 16) / 100);
            } else {
                // Other units are plain decimals. For example, a reading of 12.5 with a baseline
                // of 10 and an offset of 2 gives 4.5.
                mAmountTransferred = (mCurrentScaleReading - mLogZero) + mStoredOffsetValue;
            }
        }
    }

    /**
     * Reads the ounces out of a pounds.ounces value; for example, 1.08 gives about 8, allowing for
     * floating-point rounding.
     */
    public double calculateOunces(double transferred) {
        return (transferred % 1) * 100;
    }

    /**
     * Drops the fraction to get whole pounds; for example, 1.08 gives 1.
     */
    public int calculatePounds(double transferred) {
        return (int) transferred;
    }
}
