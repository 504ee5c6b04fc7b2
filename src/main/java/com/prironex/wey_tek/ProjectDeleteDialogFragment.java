/*
 * Asks the user to confirm deleting one project. On confirmation it reports that project's name
 * and id to the target fragment through onActivityResult with RESULT_OK. It needs "name" and "_id"
 * arguments and a target fragment set before it is shown. Cancel sends nothing back.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProjectDeleteDialogFragment extends DialogFragment {
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String projectName = getArguments().getString("name");
		final int projectId = getArguments().getInt("_id");
		
		String confirmDelete = getResources().getString(R.string.wt_projectDeleteConfirm);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Back and outside touches do not dismiss the dialog, so only the two buttons can close
		// it.
		builder.setCancelable(false);
		builder.setTitle(R.string.wt_projectDeleteTitle);
		// The confirm text is a format pattern, and the project name fills its placeholder.
		builder.setMessage(String.format(confirmDelete, getArguments().getString("name")));
		builder.setPositiveButton(R.string.wt_projectDeletePositiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent data = new Intent();
				data.putExtra("name", projectName);
				data.putExtra("_id", projectId);
				
				// The target request code travels back unchanged, which lets the receiver tell
				// this result apart from those of other dialogs.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
