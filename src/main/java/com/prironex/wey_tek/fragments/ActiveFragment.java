/*
 * Shows the live scale weight in one of four layouts (combined lb+oz, lb, oz or kg), picked from
 * the "displayUnit" preference on start and switched whenever a reading arrives with a different
 * unit. onCreateView binds the views, and onViewCreated sizes them for the current orientation and
 * blanks the outputs. onStart registers a Bluetooth listener and onStop removes it, so readings
 * reach the views only while the fragment is started. The listener turns state changes into
 * cleared outputs, over-capacity flags into red or black text, and weight readings into text. When
 * a fragment tagged "LoggingFragment" exists and logging is active, that fragment's calculated
 * weight replaces the raw reading.
 */
package com.prironex.wey_tek.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.helper.WeyTekFormula;

// this fragment displays the current scale weight
public class ActiveFragment extends Fragment {
    // debugging
    private static final boolean DEBUG = false;

    public static final String TAG_ACTIVE = "ActiveFragment";


    // views
    private LinearLayout combinedLbOzlayout;
    /**
     * The two combined containers are re-parameterised by resetDimensions so that lb and oz stack
     * in portrait and sit side by side otherwise.
     */
    private RelativeLayout scaleCombinedLbContainer;
    private RelativeLayout scaleCombinedOzContainer;
    private TextView combinedLbOutput;
    private TextView combinedOzOutput;
    private TextView combinedLbLabel;
    private TextView combinedOzLabel;
    private TextView scaleLbLabel;
    private TextView scaleOzLabel;
    private TextView scaleKgLabel;
    private RelativeLayout lbLayout;
    private TextView lbOutput;
    private RelativeLayout ozLayout;
    private TextView ozOutput;
    private RelativeLayout kgLayout;
    private TextView kgOutput;

    // current weight unit
    private int mUnit;
    /**
     * Last over-capacity state applied to the colors; incoming flags are compared with it so
     * colors are rewritten only on a change, and clearWeightOutputs resets it to false.
     */
    private boolean mOverCapacity;

    public ActiveFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.wt_active_fragment, container, false);

        this.combinedLbOzlayout     = rootView.findViewById(R.id.scaleCombinedLbOzLayout);
        this.scaleCombinedLbContainer = rootView.findViewById(R.id.scaleCombinedLbContainer);
        this.scaleCombinedOzContainer = rootView.findViewById(R.id.scaleCombinedOzContainer);

        this.combinedLbOutput = rootView.findViewById(R.id.scaleCombinedLbOutput);
        this.combinedOzOutput = rootView.findViewById(R.id.scaleCombinedOzOutput);

        this.combinedLbLabel = rootView.findViewById(R.id.scaleCombinedLbLabel);
        this.combinedOzLabel = rootView.findViewById(R.id.scaleCombinedOzLabel);

        // unit labels
        this.scaleLbLabel = rootView.findViewById(R.id.scaleLbLabel);
        this.scaleOzLabel = rootView.findViewById(R.id.scaleOzLabel);
        this.scaleKgLabel = rootView.findViewById(R.id.scaleKgLabel);

        this.lbLayout = rootView.findViewById(R.id.scaleLbLayout);
        this.lbOutput = rootView.findViewById(R.id.scaleLbOutput);
        this.ozLayout = rootView.findViewById(R.id.scaleOzLayout);
        this.ozOutput = rootView.findViewById(R.id.scaleOzOutput);
        this.kgLayout = rootView.findViewById(R.id.scaleKgLayout);
        this.kgOutput = rootView.findViewById(R.id.scaleKgOutput);

        // The label positions are built in code and replace whatever params the layout file gave
        // them: each label sits on the right edge, baseline-aligned with its number so both read
        // as one line of text.
        RelativeLayout.LayoutParams lbLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lbLp.addRule(RelativeLayout.ALIGN_BASELINE, R.id.scaleCombinedLbOutput);
        lbLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        combinedLbLabel.setLayoutParams(lbLp);

        RelativeLayout.LayoutParams ozLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ozLp.addRule(RelativeLayout.ALIGN_BASELINE, R.id.scaleCombinedOzOutput);
        ozLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        combinedOzLabel.setLayoutParams(ozLp);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // resetDimensions needs the views bound in onCreateView, so it runs here rather than
        // earlier.
        resetDimensions(getResources().getConfiguration().orientation);
        // Starts every output at "-" in black until the first reading arrives.
        clearWeightOutputs();
    }



    @Override
    public void onStart() {
        super.onStart();

        // Falls back to "lb+oz" when the preference was never set; the converted unit is passed to
        // updatePreferredLayout, which shows only the matching layout.
        String preferenceUnit = PreferenceManager.getDefaultSharedPreferences( this.getActivity() ).getString( "displayUnit", "lb+oz" );
        updatePreferredLayout( WeyTekFormula.getUnit( preferenceUnit ) );

        // register to listen for BT messages and updates
        BluetoothHandler.getInstance().registerListener( mScaleMessageListener );
    }


    /**
     * Unregisters before super.onStop, mirroring the registration in onStart, so no callback
     * updates these views once the fragment is stopped.
     */
    @Override
    public void onStop() {
        // unregister BT listeners
        BluetoothHandler.getInstance().unregisterListener( mScaleMessageListener );

        super.onStop();
    }


    //----------------------------------------------------------------------------------------------

    private BluetoothListener mScaleMessageListener = new BluetoothListener() {

        @Override
        public void onStateChanged( int state ) {
            // Only states 0 and 3 clear the display; any other state leaves the last weight and
            // colors in place.
            switch ( state ) {
                case 0:
                case 3:
                    // reset views
                    clearWeightOutputs();
                    break;
            }
        }

        @Override
        public void onReadWeight(int statusByte, double weight, int weightUnit, boolean isNegative, boolean overCapacityFlag) {
            // adjust colors when the over capacity state changes
            if ( overCapacityFlag != mOverCapacity ) {
                // Only the colors change here; the weight text itself is updated through
                // onScaleWeightChanged.
                changeWeightColors( overCapacityFlag );
                mOverCapacity = overCapacityFlag;
            }
        }



        @Override
        public void onScaleWeightChanged( Scale device, double weight, int weightUnit ) {
            // update output with weight if logging isn't active
            LoggingFragment loggingFragment = getLoggingFragment();
            // loggingState is a static field on LoggingFragment. The null check comes first and
            // short-circuits, so getCurrentCalculatedWeight is never called on a missing fragment.
            if ( loggingFragment == null || LoggingFragment.loggingState == LoggingFragment.LoggingFragmentState.LoggingNotActive ) {
                updateWeightOutputs( weight, weightUnit );
            }
            // get latest calculated weight based on meter and offset values
            else {
                // In this branch the weight argument is ignored, but the reading's weightUnit
                // still selects which layout and text view receive the calculated value.
                double calculatedWeight = loggingFragment.getCurrentCalculatedWeight();
                updateWeightOutputs( calculatedWeight, weightUnit );
            }
        }

        @Override
        public void onReadAlarmAmountTransferred( int statusByte, double amountTransferred, int weightUnit, boolean overCapacityFlag ) {
            // adjust colors when the over capacity state changes
            if ( overCapacityFlag != mOverCapacity ) {
                // Same transition check as onReadWeight, after which the transferred amount is
                // shown in place of a plain weight, subject to the same logging rule.
                changeWeightColors( overCapacityFlag );
                mOverCapacity = overCapacityFlag;
            }

            // update output with weight if logging isn't active
            LoggingFragment loggingFragment = getLoggingFragment();
            if ( loggingFragment == null || LoggingFragment.loggingState == LoggingFragment.LoggingFragmentState.LoggingNotActive ) {
                updateWeightOutputs( amountTransferred, weightUnit );
            }
            // get latest calculated weight based on meter and offset values
            else {
                double calculatedWeight = loggingFragment.getCurrentCalculatedWeight();
                updateWeightOutputs( calculatedWeight, weightUnit );
            }
        }
    };



    //----------------------------------------------------------------------------------------------

    // set the layout to use a specific unit (0 = lb+oz, 1 = lb, 2 = oz, 3 = kg)
    private void updatePreferredLayout( int unit ) {
        // hide layouts
        this.combinedLbOzlayout.setVisibility( View.GONE );
        // Hiding all four first guarantees that at most one layout is visible. A unit matching
        // none of the cases leaves all of them hidden.
        this.lbLayout.setVisibility( View.GONE );
        this.ozLayout.setVisibility( View.GONE );
        this.kgLayout.setVisibility( View.GONE );

        switch ( unit ) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                this.combinedLbOzlayout.setVisibility( View.VISIBLE );
                break;
            case Scale.UNIT_POUNDS:
                this.lbLayout.setVisibility( View.VISIBLE );
                break;
            case Scale.UNIT_OUNCES:
                this.ozLayout.setVisibility( View.VISIBLE );
                break;
            case Scale.UNIT_KILOGRAMS:
                this.kgLayout.setVisibility( View.VISIBLE );
                break;
        }

        // Stored even when no case matched, so repeated readings with that same unit do not re-run
        // the hide and show steps.
        this.mUnit = unit;
    }


    // update weight output fields with specified weight, update weight units if changed
    public void updateWeightOutputs( double weight, int weightUnit ) {
        // make display changes to the new unit setting
        if ( weightUnit != mUnit ) {
            // The layout switch happens before the text is set, so the new value lands in the
            // layout that is now visible.
            updatePreferredLayout( weightUnit );
        }

        // update weight outputs based on unit
        switch ( weightUnit ) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                // Pounds come from the signed weight while ounces come from its magnitude. The
                // minus sign is passed separately as weight < 0 and shown only on the pound part,
                // since an int pound value of 0 cannot carry a sign itself.
                int calculatedPounds = WeyTekFormula.getPoundsFromPoundsAndOunces( weight );
                double calculatedOunces = WeyTekFormula.getOuncesFromPoundsAndOunces( Math.abs( weight ) );
                String lbText = WeyTekFormula.formatInt( calculatedPounds, weight < 0 );
                String ozText = WeyTekFormula.format( calculatedOunces , 2, 2 );
                this.combinedLbOutput.setText( lbText );
                this.combinedOzOutput.setText( ozText );
                break;
            case Scale.UNIT_POUNDS:
                // Single-unit layouts show the value as received, with no conversion; the unit
                // only chooses the target view.
                this.lbOutput.setText( WeyTekFormula.format( weight, 2, 2 ) );
                break;
            case Scale.UNIT_OUNCES:
                this.ozOutput.setText( WeyTekFormula.format( weight, 2, 2 ) );
                break;
            case Scale.UNIT_KILOGRAMS:
                this.kgOutput.setText( WeyTekFormula.format( weight, 2, 2 ) );
                break;
        }
    }


    //----------------------------------------------------------------------------------------------

    // reset weight layout after orientation change
    public void resetDimensions( int orientation ) {
        // Text sizes are reloaded first because the dimension resources can differ per
        // configuration, for example after a rotation.
        setTextSizes();

        // portrait: stack lb and oz vertically
        if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
            combinedLbOzlayout.setOrientation( LinearLayout.VERTICAL );

            // Height 0 with weight 4.0 lets the LinearLayout divide vertical space by weight; both
            // containers share one params object with equal weights, so they get equal shares.
            LinearLayout.LayoutParams combinedParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4.0F );
            scaleCombinedLbContainer.setLayoutParams( combinedParam );
            scaleCombinedOzContainer.setLayoutParams( combinedParam );
        }
        // otherwise place lb and oz side by side
        else {
            combinedLbOzlayout.setOrientation( LinearLayout.HORIZONTAL );

            // Landscape mirrors the portrait case on the other axis: width 0 and equal weights
            // split the horizontal space between lb and oz.
            LinearLayout.LayoutParams combinedParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4.0F );
            scaleCombinedLbContainer.setLayoutParams( combinedParam );
            scaleCombinedOzContainer.setLayoutParams( combinedParam );
        }
    }


    // set all text view sizes from the dimension resources
    private void setTextSizes() {
        // getDimension already returns pixels, so COMPLEX_UNIT_PX is used; the default sp unit
        // would scale the size a second time.
        combinedLbOutput.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayCombinedLbOutput ) );
        combinedOzOutput.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayCombinedOzOutput ) );

        lbOutput.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayLbOutput ) );
        ozOutput.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayOzOutput ) );
        kgOutput.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayKgOutput ) );

        combinedLbLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayLabel ) );
        combinedOzLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayLabel ) );

        scaleLbLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayLabel ) );
        scaleOzLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayLabel ) );
        scaleKgLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.wt_weightDisplayLabel ) );
    }



    // reset weight text and colors, e.g. when the BT connection is lost
    private void clearWeightOutputs() {
        // Only the number views are blanked; the unit labels keep their text.
        TextView outputViews[] = { combinedLbOutput, combinedOzOutput, lbOutput, ozOutput, kgOutput };
        for ( int i = 0; i < outputViews.length; i++ ) {
            outputViews[i].setText( "-" );
        }

        // Resetting the flag means the next reading with over-capacity set differs from it and
        // triggers the red coloring again.
        mOverCapacity = false;
        changeWeightColors( false );
    }


    // change colors of views based on whether over capacity is true or false
    private void changeWeightColors( boolean overCapacity ) {
        // change color
        int textColor;
        // Labels are colored together with the numbers, so the whole reading turns red while over
        // capacity and returns to black otherwise.
        if ( overCapacity ) {
            textColor = getResources().getColor( R.color.cc_redMedium );
        }
        else {
            textColor = getResources().getColor( R.color.cc_black );
        }

        this.combinedLbOutput.setTextColor( textColor );
        this.combinedOzOutput.setTextColor( textColor );
        this.lbOutput.setTextColor( textColor );
        this.ozOutput.setTextColor( textColor );
        this.kgOutput.setTextColor( textColor );

        this.combinedLbLabel.setTextColor( textColor );
        this.combinedOzLabel.setTextColor( textColor );
        this.scaleLbLabel.setTextColor( textColor );
        this.scaleOzLabel.setTextColor( textColor );
        this.scaleKgLabel.setTextColor( textColor );
    }


    //----------------------------------------------------------------------------------------------

    // get logging fragment to obtain latest calc weight
    private LoggingFragment getLoggingFragment() {
        // The lookup is by the tag "LoggingFragment" and yields null when no such fragment is
        // present, which both listener callbacks treat as logging not active.
        return (LoggingFragment) this.getFragmentManager().findFragmentByTag( "LoggingFragment" );
    }

}
