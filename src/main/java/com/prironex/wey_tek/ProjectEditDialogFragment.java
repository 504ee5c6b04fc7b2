/*
 * Shows a text field prefilled with a project name and reports the typed name when the user
 * confirms. If the host activity implements OnProjectEditListener, results go to it. Otherwise,
 * for an existing project, the new name, old name and id go to the target fragment's
 * onActivityResult. Arguments without "_id" mark a new project. On confirm, that project is
 * inserted into the database, given the transferred amount, unit, combined amount and time from
 * the arguments, and its new id is handed to the listener.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;

public class ProjectEditDialogFragment extends DialogFragment {
	/**
	 * Result-intent key for the typed name; ProjectFragment reads the name back with this same
	 * constant.
	 */
	public static final String EXTRA_NEW_NAME = "newName";
	
	public interface OnProjectEditListener {
		public void onProjectEditPositiveClick(DialogFragment dialog, int projectId, String currentProjectName, String newProjectName);
		public void onProjectEditNegativeClick(DialogFragment dialog, int projectId, String currentProjectName);
	}
	
	private OnProjectEditListener onProjectEditListener;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    try {
	    	// An activity that does not implement the interface leaves the listener null, which
	    	// routes results to the target fragment instead.
	    	onProjectEditListener = (OnProjectEditListener) activity;
	    } catch (ClassCastException e) {
	    }
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final DBHelper dbHelper = DBHelper.getInstance(getActivity());
    	
        // Whether "_id" is present decides between new and existing project. For a new one, getInt
        // below yields 0.
        final boolean isNewProject = !getArguments().containsKey("_id");

        final String projectName = getArguments().getString("name");
        final int projectId = getArguments().getInt("_id");
    	
        // The title is optional, and a missing argument falls back to the default edit title.
        String dialogTitle = getArguments().getString("dialogTitle");
        if (dialogTitle == null) {
        	dialogTitle = getString(R.string.wt_projectEditDialogTitle);
        }

        // These four values are used only when a new project is created, and each defaults to zero
        // if absent.
        final int unit = getArguments().getInt("unit");
        final double amount = getArguments().getDouble("amount");
        final int combinedAmount = getArguments().getInt("amountCombined");
        final long time = getArguments().getLong("time");
        
    	LayoutInflater inflater = getActivity().getLayoutInflater();
 
    	View v = inflater.inflate(R.layout.wt_project_edit_dialog, null);
    	final EditText nameEditText = (EditText)v.findViewById(R.id.wt_projectEditInput);
		nameEditText.setText(projectName);

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setView(v);
    	builder.setCancelable(false);
    	builder.setTitle(dialogTitle);
    	builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String newProjectName = nameEditText.getText().toString();
				
				if (onProjectEditListener != null) {
					if (isNewProject) {
						// The row is inserted under the argument name, not the typed text. The
						// typed name is passed on only as newProjectName.
						Project p = dbHelper.insertProject(projectName);
						
						p.setAmountTransferred(amount, unit, combinedAmount);
						p.setAmountTransferredTime(time);
						// The insert returns a Project whose amount fields are then set, so a
						// second write is needed to store them.
						dbHelper.updateProject(p);
						
						onProjectEditListener.onProjectEditPositiveClick(ProjectEditDialogFragment.this, p.getId(), projectName, newProjectName);
					} else {
						onProjectEditListener.onProjectEditPositiveClick(ProjectEditDialogFragment.this, projectId, projectName, newProjectName);
					}
				} else if (!isNewProject) {
					Intent data = new Intent();
					data.putExtra("newName", newProjectName);
					data.putExtra("name", projectName);
					data.putExtra("_id", projectId);
					
					// This needs a target fragment; ProjectFragment.launchEdit sets one with
					// REQUEST_EDIT. A new project with no listener reports nothing.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
				}
			}
    	});
    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (onProjectEditListener != null) {
					// Without a listener, cancel does nothing, so the target fragment gets no
					// result.
					onProjectEditListener.onProjectEditNegativeClick(ProjectEditDialogFragment.this, projectId, projectName);
				}
			}
    	});
    	return builder.create();
    }
}
