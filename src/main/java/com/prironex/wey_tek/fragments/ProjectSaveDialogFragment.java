/*
 * Shows a dialog with an editable project name, used both to save a new project and to rename an
 * existing one. With no "_id" argument, pressing yes inserts a row through DBHelper, stores the
 * amount, unit, time, duration and notes passed in the arguments, and reports the new id to the
 * host activity. For an existing project, the host activity is told if it implements
 * OnProjectEditListener; otherwise a result intent goes to the target fragment. The listener is
 * captured in onAttach, so the host activity decides which path the buttons take.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;

public class ProjectSaveDialogFragment extends DialogFragment {

    /* class instance variables */
    private OnProjectEditListener onProjectEditListener;

    /* extras */
    public static final String EXTRA_NEW_NAME = "newName";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, the listener stays null. Then a
            // confirmed new project is not saved, and an existing one is reported only to the
            // target fragment.
            onProjectEditListener = (OnProjectEditListener) activity;
        } catch (ClassCastException e) {
            // Activity doesn't implement interface, do nothing
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /* project database helper */
        final DBHelper dbHelper = DBHelper.getInstance(getActivity());
        // Only the presence of the key counts, so an id of 0 still marks an existing project.
        final boolean isNewProject = !getArguments().containsKey("_id");

        /* pull args from the bundle */
        final String projectname = getArguments().getString("name");
        // For a new project "_id" is missing, so getInt gives 0 here.
        final int projectid = getArguments().getInt("_id");
        final int unit = getArguments().getInt("unit");
        final double amount = getArguments().getDouble("amount");
        final long time = getArguments().getLong("time");
        final String timeDuration = getArguments().getString("timeDuration");
        final String notes = getArguments().getString("notes");

        /* project edit dialog title or use new default title */
        String projectEditDialogTitle = getArguments().getString("dialogTitle");

        // Without a "dialogTitle" argument, the default edit title resource is used.
        if (projectEditDialogTitle == null) {
            projectEditDialogTitle = getString(R.string.wt_projectEditDialogTitle);
        }

        /* finalize title */
        final String title = projectEditDialogTitle;

        /* inflate the layout */
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.wt_project_save_dialog, null);

        /* set the text edit for the dialog */
        final EditText nameEditText = view.findViewById(R.id.wt_projectEditInput);
        nameEditText.setText(projectname);



        /* create dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setView(view);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        /* title */



        builder.setTitle(title);

        /* create positive button */
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            /** onClick: activates when positive button is clicked */
            public void onClick(DialogInterface dialog, int id) {
                // The typed name is read when the button is clicked, not when the dialog is built.
                String newProjectName = nameEditText.getText().toString();


                if (onProjectEditListener != null) {

                    if(isNewProject) {
                        // The row is inserted with the name from the arguments, not the typed one;
                        // the typed name reaches the listener only as its last argument.
                        Project project = dbHelper.insertProject(projectname);
                        project.setAmountTransferred(amount, unit);
                        project.setAmountTransferredTime(time);
                        project.setTimeDuration(timeDuration);
                        project.setNotes(notes);
                        // A second write stores the fields that were set on the inserted project.
                        dbHelper.updateProject(project);

                        onProjectEditListener.onProjectEditPositiveClick(ProjectSaveDialogFragment.this, project.getId(), projectname, newProjectName);
                    }else{
                        onProjectEditListener.onProjectEditPositiveClick(ProjectSaveDialogFragment.this, projectid, projectname, newProjectName);
                    }

                } else if(!isNewProject) {

                    /* return the result */
                    Intent i = new Intent();
                    // Result extras for the target fragment are the typed name, the original name
                    // and the id.
                    i.putExtra(EXTRA_NEW_NAME, newProjectName);
                    i.putExtra("name", projectname);
                    i.putExtra("_id", projectid);

                    /* get target fragment and pass result intent */
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                }
            }
        });



        /* create negative button */
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel is reported only to the listener; the target fragment gets nothing.
                if (onProjectEditListener != null) {
                    onProjectEditListener.onProjectEditNegativeClick(ProjectSaveDialogFragment.this, projectid, projectname);
                }
            }
        });

        /* show dialog */
        AlertDialog dialog = builder.create();
        // The dialog is shown here, before it is returned, and only then does the name field get
        // focus and the soft keyboard get forced open.
        dialog.show();

        /* set cursor and keyboard display */
        nameEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        return dialog;
    }

    /**
     * Implemented by host activities. On a positive click it receives the id, which is the newly
     * inserted row id for a new project, plus the original and typed names; on a negative click it
     * receives the id and the original name.
     */
    public interface OnProjectEditListener {
        public void onProjectEditPositiveClick(DialogFragment dialog, int _id, String originalProjectName,
                                               String projectName);
        public void onProjectEditNegativeClick(DialogFragment dialog, int _id, String originalProjectName);
    }
}
