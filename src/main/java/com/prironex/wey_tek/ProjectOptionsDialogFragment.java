/*
 * Shows a list of edit, delete and CSV-export actions under the project's name. It reports the
 * chosen action, with the project's name and id, to the target fragment with RESULT_OK. The action
 * is sent as its display text, so the receiver must compare it against the same string resources.
 * The dialog is cancelable, and dismissing it sends nothing.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

public class ProjectOptionsDialogFragment extends DialogFragment {
	public static final String EXTRA_PROJECT_OPTION = "projectOption";

	/**
	 * The framework re-creates fragments through a public no-argument constructor.
	 */
	public ProjectOptionsDialogFragment() {
		
	}
	
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String projectName = getArguments().getString("name");
        final int projectId = getArguments().getInt("_id");

    	Resources res = getResources();
    	
    	final ArrayList<String> options = new ArrayList<String>();
    	options.add(res.getString(R.string.wt_projectOptionsEdit));
    	options.add(res.getString(R.string.wt_projectOptionsDelete));
    	options.add(res.getString(R.string.wt_projectOptionsExportCsv));
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(projectName);
    	builder.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				Intent data = new Intent();
				// position indexes the same list the item array was built from, so it picks the
				// tapped label.
				data.putExtra(EXTRA_PROJECT_OPTION, options.get(position));
				data.putExtra("name", projectName);
				data.putExtra("_id", projectId);
				
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			}
    	});
    	builder.setCancelable(true);
    	return builder.create();
    }
}
