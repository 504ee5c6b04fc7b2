/*
 * Dialog that collects an alarm amount and passes the raw text of its inputs, plus the display
 * unit, to the host activity. The host is cast to OnAlarmSetListener in onAttach, and the
 * "displayUnit" argument must be present when the dialog is built. In pounds-and-ounces mode both
 * the pounds field and an ounce field show, and only the ounce field gets a basic numeric check;
 * in every other unit only the single unit field shows, labelled with that unit's abbreviation.
 * Any further validation is left to the listener.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.helper.WeyTekFormula;

/**
 * AlarmSetDialogFragment adds support for the alarm set dialog
 */
public class AlarmSetDialogFragment extends DialogFragment {
    
    /**
     * Taken from the host activity on attach; a host that does not implement the interface fails
     * the cast there.
     */
    private OnAlarmSetListener onAlarmSetListener;

    public interface OnAlarmSetListener {
        /**
         * Receives both fields as typed, either of which may be empty, together with the unit that
         * was shown.
         */
        void onAlarmSet(String unitAmountString, String combinedLbAmountString, int unit);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAlarmSetListener = (OnAlarmSetListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.wt_alarmSetTitle);
        builder.setIcon(R.drawable.ic_10_device_access_alarms);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.wt_alarm_set_dialog, null);
        
        final TextView combinedLbLabel = view.findViewById(R.id.wt_alarmSetDialogCombinedLbLabel);
        final EditText combinedLbInput = view.findViewById(R.id.wt_alarmSetDialogCombinedLbInput);
        
        final TextView unitLabel = view.findViewById(R.id.wt_alarmSetDialogUnitLabel);
        final EditText unitInput = view.findViewById(R.id.wt_alarmSetDialogUnitInput);
        
		final int unit = getArguments().getInt("displayUnit");
        
        //Set units to current application setting
		if (unit == Scale.UNIT_POUNDS_AND_OUNCES)
		{
			// The ounce field's label changes to oz here, while the pounds field and its label
			// stay visible.
			unitLabel.setText(R.string.wt_unitOz);
		}
		else {
			unitLabel.setText(WeyTekFormula.getAbbreviation(unit));
			combinedLbInput.setVisibility(View.GONE);
			combinedLbLabel.setVisibility(View.GONE);
		}
        
        builder.setView(view);
                
        builder.setPositiveButton(R.string.wt_start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	
            	// matches("") is true only for an empty string, so the listener is reached when at
            	// least one field has text. If both are empty the button just closes the dialog.
            	if (!unitInput.getText().toString().matches("") || !combinedLbInput.getText().toString().matches(""))
            	{
            		if((!unitInput.getText().toString().equalsIgnoreCase("")))
            		{
            			// Only the ounce text in pounds-and-ounces mode is checked here; a value
            			// in any other unit goes through unchecked.
            			if (unit == Scale.UNIT_POUNDS_AND_OUNCES)
            			{
                			// Validate
                			if(unitInput.getText().toString().equalsIgnoreCase(".") || 
                					unitInput.getText().toString().equalsIgnoreCase(",") ||
                					unitInput.getText().toString().equalsIgnoreCase("-")){
                				// Input is only a decimal point, comma or minus sign, show warning
                				Toast.makeText(getActivity().getBaseContext(), 
                						R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
                				// Returning skips the listener; the dialog still closes and a
                				// toast with the dialog title is shown.
                				return;
                			}
                			else {
                				try {
                					// The parsed value is discarded; the call only checks that the
                					// text is a float, for example "2.5" passes and "abc" is
                					// rejected.
                					Float.parseFloat(unitInput.getText().toString());
                				} catch (NumberFormatException e) {
                					Toast.makeText(getActivity().getBaseContext(), 
                							R.string.wt_alarmSetTitle, Toast.LENGTH_LONG).show();
                					return;
                				}
                			}
            			}
            		}
            		
                	// The alarm set methods will do more validation.
            		onAlarmSetListener.onAlarmSet(unitInput.getText().toString(), combinedLbInput.getText().toString(), unit);		
                }
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.show();
        
        // Focus goes to the first visible input: the pounds field in pounds-and-ounces mode,
        // otherwise the single unit field.
        if (unit == Scale.UNIT_POUNDS_AND_OUNCES)
        	combinedLbInput.requestFocus();
        else 
        	unitInput.requestFocus();
        
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(2, 0);
        
        return dialog;
    }
}
