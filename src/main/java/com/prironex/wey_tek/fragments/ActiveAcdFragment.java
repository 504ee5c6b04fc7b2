/*
 * A screen for calibrating a scale at a low point and a high point. If the last reported weight is
 * above zero, the connect button captures the high point; otherwise it restarts from the low
 * point. Either way it then asks the bound service to accept the calibration. Scale callbacks come
 * through a listener that is registered with the BluetoothHandler singleton between onStart and
 * onStop. onReadWeight keeps the latest weight, and onCalibrationValue reports an out-of-range
 * reading, a captured point or the final ADC value. Calibration progress lives in static
 * PacketInfo fields, so the cancel button and onDestroyView both reset them. Service calls are
 * skipped until setServiceReference supplies a binder.
 */
package com.prironex.wey_tek.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.bluetooth.PacketInfo;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.helper.WeyTekFormula;

public class ActiveAcdFragment extends Fragment {

    public static final String TAG_ACTIVE = "ActiveAcdFragment";

    //region fields
    private static final boolean DEBUG = false;

    Button wt_scaleConnectButton;
    Button wt_scaleCancelButton;

    private BluetoothService.ScaleBinder mService;
    private int mUnit;
    /**
     * The over-capacity state already shown on screen, so labels are recoloured only when the flag
     * flips; it starts false, matching the default black text.
     */
    private boolean mOverCapacity;
    /**
     * Latest zeroed weight from onReadWeight. Any value above zero makes the next button press and
     * the -1 calibration report treat the capture as the high point.
     */
    double weight;

    //LB + OZ
    private LinearLayout combinedLbOzlayout;
    private TextView scaleCombinedOzOutput1;
    private TextView combinedLbLabel;
    private TextView combinedOzLabel;

    //endregion

    private BluetoothListener mScaleMessageListener = new BluetoothListener () {
        /**
         * called when service state changes
         * @param newState new service state; 0 and 3 clear the outputs
         */
        @Override
        public void onStateChanged(int newState) {
            switch (newState) {
                case 0:
                    clearWeightOutputs();
                    break;
                case 3:
                    clearWeightOutputs();
                    break;

            }
        }

        @Override
        public void onReadWeight(int currentAlmStatus, double weightZeroed, int unit, boolean isNegative, boolean capacityExceeded) {
            Log.d("weightZeroed","::"+ weightZeroed);
            // Compares with the stored state so that a run of identical flags recolours the labels
            // only once, on the transition.
            if (capacityExceeded != mOverCapacity) {
                changeWeightColors(capacityExceeded);
                mOverCapacity = capacityExceeded;
            }
            // Kept only for the calibration decisions; this callback puts nothing on screen.
            weight = weightZeroed;
        }

        @Override
        public void onScaleWeightChanged(Scale sender, double weightZeroed, int unit) {
            LoggingFragment loggingFragment = getLoggingFragment();
            // if state is log active then use current log calculate weight otherwise use what ever came
            if (loggingFragment != null && LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                double currentCalculatedWeight = loggingFragment.getCurrentCalculatedWeight();
                updateWeightOutputs(currentCalculatedWeight, unit);
            }
            else
                updateWeightOutputs(weightZeroed, unit);
        }

        @Override
        public void onCalibrationValue(int nAdcValue, boolean isAcd) {
            // The value is a sentinel or a reading: 0 means out of range, -1 means a point was
            // captured, and anything else is the final ADC count. Only the out-of-range case turns
            // the connect button back on after a press has disabled it, and its label changes to
            // retry.
            if (nAdcValue == 0) { // value out of range
                scaleCombinedOzOutput1.setVisibility(View.VISIBLE);
                scaleCombinedOzOutput1.setText(getResources().getString(R.string.tv_out_of_range));
                scaleCombinedOzOutput1.setTextColor(getResources().getColor(R.color.cc_redMedium));
                wt_scaleConnectButton.setText(getResources().getString(R.string.tv_retry));
                wt_scaleConnectButton.setEnabled(true);
            }else if(nAdcValue == -1){ // show captured weight for the current calibration point
                    // With a weight of 4.2, the label reads the capture string followed by " 4.2"
                    // under the high-calibration heading. At zero or below, it shows 0 under the
                    // low-calibration heading.
                    if(weight > 0){
                        Log.d("highCalibratedweight", "::"+weight);
                        combinedOzLabel.setText(getResources().getString(R.string.wt_capture)+ " "+weight);
                        combinedLbLabel.setText(getResources().getString(R.string.tv_high_calibration));
                    }else{
                        combinedOzLabel.setText(getResources().getString(R.string.wt_capture)+ " "+0);
                        combinedLbLabel.setText(getResources().getString(R.string.tv_low_calibration));
                    }
            }else{
                scaleCombinedOzOutput1.setVisibility(View.VISIBLE);
                // Any other value, for example 512, is shown as "ADC 512" along with the completed
                // label.
                scaleCombinedOzOutput1.setText("ADC "+nAdcValue);
                combinedLbLabel.setText(getResources().getString(R.string.tv_calibration_completed)); // actual adc value
            }

        }

        @Override
        public void onReadAlarmAmountTransferred(int alarmStatus, double amountTransferred, int unit, boolean isOverCapacity) {
            // Uses the same transition check as onReadWeight, then picks between the logging
            // weight and the transferred amount in the same way as onScaleWeightChanged.
            if (isOverCapacity != mOverCapacity) {
                changeWeightColors(isOverCapacity);
                mOverCapacity = isOverCapacity;
            }
            LoggingFragment loggingFragment = getLoggingFragment();
            if (loggingFragment != null && LoggingFragment.loggingState != LoggingFragment.LoggingFragmentState.LoggingNotActive) {
                double currentCalculatedWeight = loggingFragment.getCurrentCalculatedWeight();
                updateWeightOutputs(currentCalculatedWeight, unit);
            }
            else
                updateWeightOutputs(amountTransferred, unit);
        }
    };

    /**
     * Initializes the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wt_active_acd_fragment, container, false);
        combinedLbOzlayout = view.findViewById(R.id.scaleCombinedLbOzLayout);
        scaleCombinedOzOutput1 = view.findViewById(R.id.scaleCombinedOzOutput1);
        combinedLbLabel = view.findViewById(R.id.scaleCombinedLbLabel);
        combinedOzLabel = view.findViewById(R.id.scaleCombinedOzLabel);
        wt_scaleConnectButton = view.findViewById(R.id.wt_scaleConnectButton);
        wt_scaleCancelButton = view.findViewById(R.id.wt_scaleCancelButton);

        // Disabled at once so that repeated taps send no second request; in the shown code only an
        // out-of-range report enables it again.
        wt_scaleConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService == null){
                    return;
                }
                wt_scaleConnectButton.setEnabled(false);
                // A positive weight keeps the stored low-point data and clears only the high list.
                // Zero or below clears both lists and both mean flags, so calibration starts again
                // from the low point.
                if(weight > 0){
                    combinedLbLabel.setText(getResources().getString(R.string.tv_high_calibration));
                    PacketInfo.calibbratedHighValueList.clear();
                    PacketInfo.isHighMeanValueCorrect = true;
                    PacketInfo.isCalibrationExit = false;
                }else{
                    combinedLbLabel.setText(getResources().getString(R.string.tv_low_calibration));
                    PacketInfo.isLowMeanValueCorrect = false;
                    PacketInfo.isHighMeanValueCorrect = false;
                    PacketInfo.isCalibrationExit = false;
                    PacketInfo.calibbratedLowValueList.clear();
                    PacketInfo.calibbratedHighValueList.clear();

                }

                // PacketInfo is prepared before the request is sent. Afterwards the output line is
                // hidden and its colour reset from the red an out-of-range report may have left.
                mService.acceptCalibration();
                scaleCombinedOzOutput1.setVisibility(View.GONE);
                scaleCombinedOzOutput1.setTextColor(getResources().getColor(R.color.cc_black));
            }
        });

        wt_scaleCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PacketInfo state is static and outlives this fragment, so it is cleared before
                // leaving. Without a service yet, there is no calibration to end on the scale.
                if (mService != null)
                    mService.exitCalibration();
                PacketInfo.isLowMeanValueCorrect = false;
                PacketInfo.isHighMeanValueCorrect = false;
                PacketInfo.isCalibrationExit = false;
                PacketInfo.calibbratedLowValueList.clear();
                PacketInfo.calibbratedHighValueList.clear();
                // finish() also tears down this view, so onDestroyView repeats the same reset;
                // setting the flags and clearing the lists a second time leaves the same state.
                requireActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Covers exits that do not go through the cancel button, so static calibration state never
        // carries over into the next session.
        super.onDestroyView();
        if (mService != null)
            mService.exitCalibration();
        PacketInfo.isLowMeanValueCorrect = false;
        PacketInfo.isHighMeanValueCorrect = false;
        PacketInfo.isCalibrationExit = false;
        PacketInfo.calibbratedLowValueList.clear();
        PacketInfo.calibbratedHighValueList.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because the TextViews looked up in onCreateView exist by now; calling it
        // earlier would dereference null fields.
        resetDimensions(getResources().getConfiguration().orientation);
        clearWeightOutputs();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering only while started ensures callbacks, which touch the views, arrive only
        // while those views exist; onStop unregisters before calling super for the same reason.
        BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
    }

    @Override
    public void onStop() {
        BluetoothHandler.getInstance().unregisterListener(mScaleMessageListener);
        super.onStop();
    }

    /**
     * set scale service variable reference
     * @param service scale service binder
     */
    public void setServiceReference(BluetoothService.ScaleBinder service) {
        mService = service;
        // Also given to the handler, so the listener's source and these buttons work with the same
        // binder.
        BluetoothHandler.getInstance().setServiceReference(mService);
    }

    /**
     * formats the weight depending upon selected unit
     * @param weightZeroed weight to format
     * @param unit 0 for show lb+oz, 1 for lb, 2 for oz and 3 for g/kg
     */
    public void updateWeightOutputs (double weightZeroed, int unit) {
        switch(unit){
            case Scale.UNIT_POUNDS_AND_OUNCES: //lb+oz
                // Pounds come from the signed weight, while ounces come from its absolute value,
                // so only the pound part carries the sign, passed as weightZeroed < 0.
                int lb = WeyTekFormula.getPoundsFromPoundsAndOunces(weightZeroed);
                double oz = WeyTekFormula.getOuncesFromPoundsAndOunces(Math.abs(weightZeroed));
                WeyTekFormula.formatInt(lb, weightZeroed < 0);
                WeyTekFormula.format(oz, 2, 2);
                break;
            case Scale.UNIT_POUNDS: //lb
                WeyTekFormula.format(weightZeroed, 2, 2);
                break;
            case Scale.UNIT_OUNCES: //oz
                WeyTekFormula.format(weightZeroed, 2, 2);
                break;
            case Scale.UNIT_KILOGRAMS: //grams/kg
                WeyTekFormula.format(weightZeroed, 2, 2);
                break;
        }
    }

    /**
     * resets all the label sizes
     * @param orientation screen orientation, currently not used
     */
    public void resetDimensions(int orientation){
        setTextSizes();
    }

    /**
     * resets the color of labels to default color if not over capicity otherwise red color
     * @param isOverCapacity - check if it is over capicity
     */
    private void changeWeightColors(boolean isOverCapacity) {
        int color;
        if (isOverCapacity)
            color = getResources().getColor(R.color.cc_redMedium);
        else
            color = getResources().getColor(R.color.cc_black);

        combinedLbLabel.setTextColor(color);
        combinedOzLabel.setTextColor(color);
    }

    private void setTextSizes() {

        Resources res = getResources();
        // getDimension already returns pixels, so the sizes are set in PX units to avoid being
        // scaled a second time.
        scaleCombinedOzOutput1.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.wt_weightDisplayCombinedLbOutputAcd));
        combinedLbLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.wt_weightDisplayLabelAcd));
        combinedOzLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.wt_weightDisplayLabelAcd));
    }

    private LoggingFragment getLoggingFragment() {
        // The lookup is by the tag "LoggingFragment" and gives null when no such fragment is
        // attached; callers check for this before use.
        FragmentManager fm = getFragmentManager();
        return (LoggingFragment) fm.findFragmentByTag("LoggingFragment");
    }

    /**
     * clears fragment specific weight outputs; currently there are none
     */
    private void clearWeightOutputs() {
    }
}
