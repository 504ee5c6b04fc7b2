/*
 * Asks the user to confirm deleting a project and, on confirmation, sends the project's name and
 * id back to the target fragment through onActivityResult with RESULT_OK.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prironex.wey_tek.R;

public class ProjectDeleteDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects arguments holding a name and an _id; they are kept as finals so the button
        // listener can use them.
        final String projectName = getArguments().getString("name");
        final int projectId = getArguments().getInt("_id");

        String confirmText = this.getResources().getString(R.string.wt_projectDeleteConfirm);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        // Back and outside taps cannot dismiss the dialog, so only the buttons close it. The
        // fragment's own setting is applied over the builder's when the dialog shows.
        dialogBuilder.setCancelable(false);
        setCancelable(false);
        dialogBuilder.setTitle(R.string.wt_projectDeleteTitle);

        // The confirm text is a format string that takes the project name.
        dialogBuilder.setMessage(String.format(confirmText, getArguments().getString("name")));

        dialogBuilder.setPositiveButton(R.string.wt_projectDeletePositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.putExtra("name", projectName);
                intent.putExtra("_id", projectId);
                // Needs a target fragment set by the caller; the request code lets that fragment
                // tell this result apart from others.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });
        // A null listener just dismisses the dialog, so nothing is sent back.
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        return dialogBuilder.create();
    }
}
