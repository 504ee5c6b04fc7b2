/*
 * Shows the live scale weight in one of four unit layouts (lb+oz, lb, oz, kg) and keeps it updated
 * from Bluetooth listener callbacks. onCreateView binds the views and anchors the combined labels,
 * onViewCreated sizes the text and arranges the combined row for the current orientation and then
 * blanks the outputs, and onStart picks the saved display unit before registering the listener
 * that onStop removes. Readings can switch the visible layout when their unit differs from the one
 * shown. An over-capacity flag is kept across callbacks so that the text colour is repainted only
 * when that flag flips.
 */
package com.prironex.wey_tek;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothListener;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.helper.WeyTekFormula;

/**
 * Displays scale weight output
 */
public class ActiveFragment extends Fragment {

	/**
	 * Row holding the lb and oz containers; resetDimensions sets its orientation and its
	 * children's weights.
	 */
	private LinearLayout combinedLbOzlayout;
	private RelativeLayout scaleCombinedLbContainer, scaleCombinedOzContainer,
			lbLayout, ozLayout, kgLayout;
	private TextView combinedLbOutput, combinedOzOutput, lbOutput, ozOutput,
			kgOutput, combinedLbLabel, combinedOzLabel, scaleLbLabel,
			scaleOzLabel, scaleKgLabel;

	/**
	 * Unit code (0 to 3) of the layout currently shown, so updateWeightOutputs can skip relayout
	 * when a reading's unit matches.
	 */
	private int mUnit;
	/**
	 * Colour state last applied to the outputs; clearWeightOutputs resets it to false and repaints
	 * to match.
	 */
	private boolean mOverCapacity;

	private static final boolean DEBUG = false;
    private static final String TAG = "ActiveFragment";

	/**
	 * Registered only from onStart to onStop, so its callbacks reach the views only while the
	 * fragment is started.
	 */
	private BluetoothListener mScaleMessageListener = new BluetoothListener() {

		@Override
		public void onStateChanged(int toState) {
			// Clear the outputs whenever the scale is not connected
			switch (toState) {
			case 0:
				clearWeightOutputs();
				break;
			case 3:
				clearWeightOutputs();
				break;
			}
		}

		// Only the colour is handled here; the weight text comes from onScaleWeightChanged.
		@Override
		public void onReadWeight(int alarmStatus, double weightZeroed,
				int unit, int weightZeroedCombinedLb, boolean hasNegativeSign,
				boolean isOverCapacity) {
            // Repaints only on a change: false then true turns the text red once, and later true
            // readings skip the repaint.
            if (isOverCapacity != mOverCapacity) {
                changeWeightColors(isOverCapacity);
                mOverCapacity = isOverCapacity;
            }
		}

		@Override
		public void onScaleWeightChanged(Scale scale, double weightZeroed,
				int unit, int weightZeroedCombinedLb) {
			updateWeightOutputs(weightZeroed, unit, weightZeroedCombinedLb);
		}

		@Override
		public void onReadAlarmAmountTransferred(int alarmStatus,
				double amountTransferred, int unit,
				int amountTransferredCombinedLb, boolean isOverCapacity) {
            // Same colour rule as onReadWeight, but here the shown number is the amount
            // transferred rather than the zeroed weight.
            if (isOverCapacity != mOverCapacity) {
                changeWeightColors(isOverCapacity);
                mOverCapacity = isOverCapacity;
            }
			updateWeightOutputs(amountTransferred, unit,
					amountTransferredCombinedLb);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wt_active_fragment, container, false);

		combinedLbOzlayout = (LinearLayout) v
				.findViewById(R.id.scaleCombinedLbOzLayout);
		scaleCombinedLbContainer = (RelativeLayout) v
				.findViewById(R.id.scaleCombinedLbContainer);
		scaleCombinedOzContainer = (RelativeLayout) v
				.findViewById(R.id.scaleCombinedOzContainer);
		combinedLbOutput = (TextView) v
				.findViewById(R.id.scaleCombinedLbOutput);
		combinedOzOutput = (TextView) v
				.findViewById(R.id.scaleCombinedOzOutput);
		combinedLbLabel = (TextView) v.findViewById(R.id.scaleCombinedLbLabel);
		combinedOzLabel = (TextView) v.findViewById(R.id.scaleCombinedOzLabel);
		scaleLbLabel = (TextView) v.findViewById(R.id.scaleLbLabel);
		scaleOzLabel = (TextView) v.findViewById(R.id.scaleOzLabel);
		scaleKgLabel = (TextView) v.findViewById(R.id.scaleKgLabel);
		lbLayout = (RelativeLayout) v.findViewById(R.id.scaleLbLayout);
		lbOutput = (TextView) v.findViewById(R.id.scaleLbOutput);
		ozLayout = (RelativeLayout) v.findViewById(R.id.scaleOzLayout);
		ozOutput = (TextView) v.findViewById(R.id.scaleOzOutput);
		kgLayout = (RelativeLayout) v.findViewById(R.id.scaleKgLayout);
		kgOutput = (TextView) v.findViewById(R.id.scaleKgOutput);

		// Positioned in code so each combined label shares the baseline of its large number and
		// sits at the right edge, replacing the params from the layout file.
		RelativeLayout.LayoutParams lbLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lbLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.scaleCombinedLbOutput);
		lbLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		combinedLbLabel.setLayoutParams(lbLabelParams);

		RelativeLayout.LayoutParams ozLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ozLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.scaleCombinedOzOutput);
		ozLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		combinedOzLabel.setLayoutParams(ozLabelParams);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Read from the current configuration each time the view is built, so a view rebuilt after
		// rotation gets that rotation's sizes and arrangement.
		int orientation = getResources().getConfiguration().orientation;

		resetDimensions(orientation);
		clearWeightOutputs();
	}

	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// WeyTekFormula.getUnit turns the saved string into the 0 to 3 code used by the layout
		// switch; "lb+oz" is used when nothing is saved.
		String mUnitString = prefs
				.getString("displayUnit",
						"lb+oz");
		int unit = WeyTekFormula.getUnit(mUnitString);
		updatePreferredLayout(unit);

		// The layout and mUnit are set before registering, so the first callback finds them ready.
		BluetoothHandler.getInstance().registerListener(mScaleMessageListener);
	}

	@Override
	public void onStop() {
		BluetoothHandler.getInstance().unregisterListener(
				mScaleMessageListener);
		super.onStop();
	}

	/**
	 * Hides all four layouts, then shows one; a code outside 0 to 3 leaves all hidden but is still
	 * stored in mUnit.
	 */
	private void updatePreferredLayout(int unit) {
		combinedLbOzlayout.setVisibility(View.GONE);
		lbLayout.setVisibility(View.GONE);
		ozLayout.setVisibility(View.GONE);
		kgLayout.setVisibility(View.GONE);

		switch (unit) {
		case 0: // lb+oz
			combinedLbOzlayout.setVisibility(View.VISIBLE);
			break;
		case 1: // lb
			lbLayout.setVisibility(View.VISIBLE);
			break;
		case 2: // oz
			ozLayout.setVisibility(View.VISIBLE);
			break;
		case 3: // kg
			kgLayout.setVisibility(View.VISIBLE);
			break;
		}

		mUnit = unit;
	}

	private void updateWeightOutputs(double weight, int unit,
			int weightCombinedLb) {
		// The scale's unit overrides the preference: with lb+oz chosen (0) and a kg reading (3),
		// the kg layout is shown and mUnit becomes 3, so later kg readings skip this.
		if (unit != mUnit) {
			updatePreferredLayout(unit);
		}

		switch (unit) {
		case 0: // lb+oz
			// The sign is passed separately as weight < 0 because the oz part is formatted from
			// Math.abs(weight), so a negative reading shows its minus only on the lb part.
			String stringCombinedLb = WeyTekFormula.formatInt(
					weightCombinedLb, weight < 0);
			String stringCombinedOz = WeyTekFormula.format(Math.abs(weight), 2,
                    2);
			combinedLbOutput.setText(stringCombinedLb);
			combinedOzOutput.setText(stringCombinedOz);
			break;
		case 1: // lb
			String stringLb = WeyTekFormula.format(weight, 2,
                    2);
			lbOutput.setText(stringLb);
			break;
		case 2: // oz
			String stringOz = WeyTekFormula.format(weight, 2,
                    2);
			ozOutput.setText(stringOz);
			break;
		case 3: // kg
			String stringKg = WeyTekFormula.format(weight, 2,
                    2);
			kgOutput.setText(stringKg);
			break;
		}
	}

	/**
	 * Resets all TextView dimensions as a result of an orientation change.
	 */
	public void resetDimensions(int orientation) {
		setTextSizes();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			// Portrait stacks the lb and oz containers with zero height and weight 4 each, so they
			// split the height equally; landscape does the same with width, side by side.
			this.combinedLbOzlayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4.0f);
			this.scaleCombinedLbContainer.setLayoutParams(params);
			this.scaleCombinedOzContainer.setLayoutParams(params);

		} else {
			this.combinedLbOzlayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 4.0f);
			this.scaleCombinedLbContainer.setLayoutParams(params);
			this.scaleCombinedOzContainer.setLayoutParams(params);
		}
	}

	/**
	 * Resets all TextView text sizes as a result of an orientation change.
	 */
	private void setTextSizes() {
		// getDimension returns pixels from the resources, so COMPLEX_UNIT_PX applies them unscaled
		// and orientation-specific resources take effect.
		combinedLbOutput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayCombinedLbOutput));
		combinedOzOutput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayCombinedOzOutput));
		lbOutput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayLbOutput));
		ozOutput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayOzOutput));
		kgOutput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayKgOutput));

		combinedLbLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayLabel));
		combinedOzLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayLabel));
		scaleLbLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayLabel));
		scaleOzLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayLabel));
		scaleKgLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wt_weightDisplayLabel));
	}

	/**
	 * Clears all weight outputs on the layout.
	 */
	private void clearWeightOutputs() {
		// All five outputs get the placeholder, not just the visible one, so a later layout switch
		// cannot reveal a stale value.
		for (TextView tv : new TextView[] { this.combinedLbOutput,
				this.combinedOzOutput, this.lbOutput, this.ozOutput,
				this.kgOutput }) {
            tv.setText("-");
		}
		// Resetting the flag and forcing black means the next over-capacity reading sees a change
		// and repaints red.
		mOverCapacity = false;
		changeWeightColors(mOverCapacity);
	}

	/**
	 * Colours every output and label, including the hidden layouts, so a layout switch keeps the
	 * current colour.
	 */
	private void changeWeightColors(boolean isOverCapacity) {
		int color;
		if (isOverCapacity) {
			color = getResources().getColor(R.color.cc_redMedium);
		} else {
			color = getResources().getColor(R.color.cc_black);
		}
		this.combinedLbOutput.setTextColor(color);
		this.combinedOzOutput.setTextColor(color);
		this.lbOutput.setTextColor(color);
		this.ozOutput.setTextColor(color);
		this.kgOutput.setTextColor(color);
		this.combinedLbLabel.setTextColor(color);
		this.combinedOzLabel.setTextColor(color);
		this.scaleLbLabel.setTextColor(color);
		this.scaleOzLabel.setTextColor(color);
		this.scaleKgLabel.setTextColor(color);
	}
}
