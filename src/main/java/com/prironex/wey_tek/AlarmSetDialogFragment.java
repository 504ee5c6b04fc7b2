/*
 * Builds an alarm-setting dialog whose fields depend on the "displayUnit" argument, and passes the
 * typed text to the host activity when the start button is pressed. onAttach stores the activity
 * as the listener, so the activity must implement OnAlarmSetListener. Unit 0 shows an ounce field
 * plus a separate pound field. Any other unit hides the pound field and its label, and tags the
 * single field with that unit's abbreviation.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prironex.wey_tek.helper.WeyTekFormula;

public class AlarmSetDialogFragment extends DialogFragment {
	public interface OnAlarmSetListener {
		/**
		 * Both values arrive as unparsed text, and combinedLbValue is read from the pound field
		 * even when that field is hidden.
		 */
		public void onAlarmSet(String unitValue, String combinedLbValue, int unit);
	}

	private OnAlarmSetListener onAlarmSetListener;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener comes from getActivity() rather than the passed activity. A host that does
        // not implement OnAlarmSetListener throws ClassCastException here and is not caught.
        onAlarmSetListener = (OnAlarmSetListener) getActivity();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.wt_alarmSetTitle);
		builder.setIcon(R.drawable.ic_10_device_access_alarms);
		
		View v= LayoutInflater.from(getActivity()).inflate(R.layout.wt_alarm_set_dialog, null);
		final TextView label = (TextView)v.findViewById(R.id.wt_alarmSetDialogCombinedLbLabel);
		final EditText combinedLbInput = (EditText)v.findViewById(R.id.wt_alarmSetDialogCombinedLbInput);
		TextView unitLabel = (TextView)v.findViewById(R.id.wt_alarmSetDialogUnitLabel);
		final EditText input = (EditText)v.findViewById(R.id.wt_alarmSetDialogUnitInput);
		
		// getInt returns 0 when the key is absent, so a missing argument selects the
		// ounce-plus-pound layout.
		final int unit = getArguments().getInt("displayUnit");		
		// unit 0 is entered as ounces plus a separate pound field
		if (unit == 0) {
			unitLabel.setText("oz");
		} else {
			unitLabel.setText(WeyTekFormula.getAbbreviation(unit));
			combinedLbInput.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
		}
		
		builder.setView(v);
		builder.setPositiveButton(R.string.wt_start, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onAlarmSetListener.onAlarmSet(input.getText().toString(), combinedLbInput.getText().toString(), unit);
			}
		});
		// A null listener on cancel just dismisses the dialog, so the host is not notified.
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
