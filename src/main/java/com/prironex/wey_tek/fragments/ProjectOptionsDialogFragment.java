/*
 * Shows a list dialog, titled with the project name, offering view, edit, email and delete. When
 * an item is picked, it sends the option text, name and id back to the target fragment's
 * onActivityResult with RESULT_OK. The option strings come from the same resources that
 * ProjectFragment.resultOptions compares against.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.prironex.wey_tek.R;

import java.util.ArrayList;

public class ProjectOptionsDialogFragment extends DialogFragment {

    /* extras */
    public static final String EXTRA_PROJECT_OPTION = "projectOption";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String name = getArguments().getString("name");
        int _id = getArguments().getInt("_id");
        Resources appResources = getResources();

        /* populate options */
        final ArrayList<String> options = new ArrayList<>();

        // The order of these adds sets which string each list position stands for.
        options.add(appResources.getString(R.string.wt_projectOptionView));
        options.add(appResources.getString(R.string.wt_projectOptionsEdit));
        options.add(appResources.getString(R.string.wt_projectOptionsEmailThisJob));
        options.add(appResources.getString(R.string.wt_projectOptionsDelete));


        /* create dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setTitle(name);

        /* add options */
        final String projectName = name;
        final int arg_id = _id;
        builder.setItems(options.toArray(new String[options.size()]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        /* return the result */
                        Intent i = new Intent();
                        // which is the tapped position in options, and the option text, not the
                        // index, is sent back.
                        i.putExtra(EXTRA_PROJECT_OPTION, options.get(which));
                        i.putExtra("name", projectName);
                        i.putExtra("_id", arg_id);

                        /* get target fragment and pass result intent */
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                    }
                });


        // Cancelling sends no result at all, so the target fragment is never called.
        builder.setCancelable(true);
        return builder.create();
    }
}
