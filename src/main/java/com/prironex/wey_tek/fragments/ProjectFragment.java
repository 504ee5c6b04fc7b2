/*
 * Shows the saved projects from the database in a list and carries out what the user picks for one
 * of them (view, edit, email, delete), plus the delete-all and email-all buttons. Tapping a row
 * opens ProjectOptionsDialogFragment with this fragment as target, and the dialog calls
 * onActivityResult with REQUEST_OPTIONS. resultOptions then matches the chosen option text and
 * dispatches. The delete dialog returns through REQUEST_DELETE. The view and edit screens find the
 * selected job through the static projectname/projectid fields, which are set just before they
 * start. Emails turn projects into CSV text, write it under the app's files directory and attach
 * it through a FileProvider URI.
 */
package com.prironex.wey_tek.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.helper.MailComposer;
import com.prironex.wey_tek.helper.WeyTekFormula;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectFragment extends ListFragment {

    // constants
    final private int REQUEST_OPTIONS = 1;
    final private int REQUEST_VIEW = 2;
    final private int REQUEST_EDIT = 3;
    /**
     * Request code given to the delete dialog as its target request code; onActivityResult routes
     * it to resultDelete.
     */
    final private int REQUEST_DELETE = 4;

    // adapter
    private DBHelper mDatabaseHelper;
    /**
     * Built in onStart, and read by the button handlers and the result methods, so those all
     * assume onStart has already run.
     */
    private ProjectAdapter projectAdapter;

    /**
     * Static, so it is shared across the process with the view and edit screens; launchview and
     * launchEdit overwrite projectname and projectid on each selection, and the last selection
     * wins.
     */
    public static String projectname;
    public static int projectid;

    /**
     * One DBHelper is fetched here and used for every read and write in this fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatabaseHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.wt_project_fragment, container, false);

        // delete all project button
        Button deleteall = view.findViewById(R.id.wt_projectDeleteAllButton);
        deleteall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list no confirmation is asked for; the user only gets an
                // information dialog, for example 0 projects leads to alertNoJobToDelete.
                if(projectAdapter.getCount() > 0) {
                    confirmDeleteAll();
                } else {
                    alertNoJobToDelete();
                }
            }
        });


        // email all projects button
        Button emailall = view.findViewById(R.id.wt_projectEmailAllButton);
        emailall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same check as delete-all: with 0 projects no email is composed and
                // alertNoJobToEmail is shown instead.
                if(projectAdapter.getCount() > 0) {
                    EmailAllProjects();
                } else {
                    alertNoJobToEmail();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here rather than in onCreateView because getListView needs the fragment's view to
        // exist. The id argument is the project's database id, via ProjectAdapter.getItemId, so
        // the project is fetched again from the database to get its name.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Project project = mDatabaseHelper.getProject((int) id);
                launchOptions((int) id, project.getName());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // connect adapter to list view
        ArrayList<Project> listProject = mDatabaseHelper.getProjects();
        // A new adapter is built on every start, so the list is reloaded from the database and
        // changes made in the view or edit screens show when the user comes back.
        // R.id.rowProjectNameLabel is the TextView id inside wt_project_cell.
        projectAdapter = new ProjectAdapter(getActivity(), R.id.rowProjectNameLabel, listProject);
        setListAdapter(projectAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped before data is read; a missing "_id" extra
        // becomes -1.
        if (resultCode != Activity.RESULT_OK) return;

        /* Get the result info */
        int _id = data.getIntExtra("_id", -1);

        // Only the options and delete request codes are acted on; any other code leaves the switch
        // with no effect.
        switch (requestCode) {
            case REQUEST_OPTIONS:
                String option = data.getStringExtra("projectOption");
                String name = data.getStringExtra("name");
                resultOptions(option, name, _id);
                break;

            case REQUEST_DELETE:
                resultDelete(_id);
                break;
        }
    }

    private void resultOptions(String option, String name, int _id) {
        Resources appResources = getResources();

        // The option text is compared with the same string resources that
        // ProjectOptionsDialogFragment used to build its list, so both sides must keep using these
        // resources; text that matches none of them does nothing.
        if (option.equals(appResources.getString(R.string.wt_projectOptionView))) {
            // The static selection is set before startActivity so that the started screen can read
            // the job id and name as it is created.
            launchview(_id, name);
            Intent myIntent = new Intent(getActivity(), ProjectViewJobDialogFragment.class);
            startActivity(myIntent);
        }

        else if (option.equals(appResources.getString(R.string.wt_projectOptionsEdit))) {
            launchEdit(_id, name);
            Intent myIntent = new Intent(getActivity(), ProjectViewEditDialogFragment.class);
            startActivity(myIntent);
        }

        else if (option.equals(appResources.getString(R.string.wt_projectOptionsDelete))) {
            launchDelete(_id, name);
        }

        else if (option.equals(appResources.getString(R.string.wt_projectOptionsEmailThisJob))) {
            resultEmailThisJob(_id, name);
        }
    }

    /** launch the wt_project options dialog */
    private void launchOptions(int _id, String name) {

        // Setting this fragment as target with REQUEST_OPTIONS is what brings the dialog's choice
        // back into onActivityResult.
        DialogFragment dialog = new ProjectOptionsDialogFragment();

        /* put _id */
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        args.putString("name", name);

        /* launch the dialog */
        dialog.setArguments(args);
        dialog.setTargetFragment(this, REQUEST_OPTIONS);
        dialog.show(getFragmentManager(), "ProjectOptionsDialog");
    }

    /** remember the selected job for the view screen */
    private void launchview(int _id, String name) {

        ProjectFragment.projectname = name;
        ProjectFragment.projectid = _id;

    }

    /** remember the selected job for the edit screen */
    public void launchEdit(int _id, String name) {

        ProjectFragment.projectname = name;
        ProjectFragment.projectid = _id;

    }

    /** launch delete dialog */
    public void launchDelete(int _id, String name) {

        /* delete wt_project dialog */
        DialogFragment dialog = new ProjectDeleteDialogFragment();

        /* put _id */
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        args.putString("name", name);

        /* launch the dialog */
        dialog.setArguments(args);
        // Same pattern as launchOptions; the delete dialog answers with REQUEST_DELETE, and
        // onActivityResult turns that into resultDelete.
        dialog.setTargetFragment(this, REQUEST_DELETE);
        dialog.show(getFragmentManager(), "ProjectDeleteDialog");
    }

    /** edit a wt_project name */
    private void resultEdit(String newName, int _id, String notes) {

        /* check name valid */
        if (newName.length() > 0) {

            /* get wt_project, set new name and update */
            Project project = projectAdapter.getProject(_id);
            // An empty new name is ignored. The project comes from the adapter, so changing it
            // changes the row object itself, and notifyDataSetChanged redraws the list only after
            // the database update reports success.
            project.setName(newName);

            /* set notes */
            project.setNotes(notes);

            /* update wt_project name if update is successful */
            if (mDatabaseHelper.updateProject(project)) {
                projectAdapter.notifyDataSetChanged();
            }
        }
    }

    /** delete a wt_project from the list view */
    private void resultDelete(int _id) {

        /* delete wt_project from database */
        if (mDatabaseHelper.deleteProject(_id)) {

            /* remove from list if deleted */
            Project project = projectAdapter.getProject(_id);
            // The database delete runs first; the row is taken out of the adapter only when it
            // succeeded, which keeps the list matching the stored projects.
            projectAdapter.remove(project);
        }
    }

    /** email the selected job */
    private void resultEmailThisJob(int _id, String name) {

        Resources appResources = getResources();
        // The project is looked up in the adapter by database id, and MailComposer turns it into
        // CSV text.
        Project project = projectAdapter.getProject(_id);

        /* open email program */
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The MIME type is set to text/csv because a CSV file is attached through EXTRA_STREAM.
        emailIntent.setType("text/csv");

        /* add subject */
        String subject = appResources.getString(R.string.wt_application) + " " + name;
        // The subject is the application name, a space and the job name.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        /* add body */
        String body = MailComposer.getEmailSignature(getActivity());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        /* get csv file and add as attachment */
        String csv = MailComposer.getCsv(getActivity(), project);

        try {
            // If writing the file fails, the user is told and no mail is started.
            attachFileContents(getActivity(), csv, name + ".csv", emailIntent);

        } catch (IOException e) {
            e.printStackTrace();
            // If the CSV file cannot be written, a toast is shown and the chooser is never opened.
            Toast.makeText(getActivity(), R.string.wt_projectCsvFailed, Toast.LENGTH_LONG).show();
            return;
        }

        /* launch email program */
        startActivity(Intent.createChooser(emailIntent,
                appResources.getString(R.string.wt_projectOptionsEmailThisJob)));
    }

    /** email all jobs */
    private void EmailAllProjects() {
        Resources appResources = getResources();

        /* open email program */
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/csv");

        /* add subject */
        String subject = appResources.getString(R.string.wt_application) + " "
                + appResources.getString(R.string.wt_projectBarTitle);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        /* add body */
        int projectCount = projectAdapter.getCount();
        String signature = MailComposer.getEmailSignature(getActivity());

        // getQuantityString picks the plural form for projectCount and also inserts the number, so
        // 3 projects give the plural text with 3 in it. The body is that line, a blank line, then
        // the signature.
        String body = appResources.getQuantityString(R.plurals.wt_projectQuantity,
                projectCount, projectCount) + "\n\n" + signature;
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        /* attachment file name */
        String fileName = appResources.getString(R.string.wt_application);

        /* get csv file and add as attachment */
        String csv = MailComposer.getCsv(getActivity(), projectAdapter.getProjects());

        try {
            // The attachment is named after the application, so each email-all run rewrites the
            // same file. All adapter rows go into one CSV.
            attachFileContents(getActivity(), csv, fileName + ".csv", emailIntent);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.wt_projectCsvFailed, Toast.LENGTH_LONG).show();
            return;
        }

        /* launch email program */
        startActivity(Intent.createChooser(emailIntent,
                appResources.getString(R.string.wt_projectOptionsEmailThisJob)));
    }

    /** create file and attach */
    public static void attachFileContents(Context context, String contents,
                                          String fileName, Intent i) throws IOException {

        /* check directory exists (or create it) */
        File dir = new File(context.getFilesDir(), "csv");

        // mkdirs is true only when it created the directory, and isDirectory covers one that
        // already exists. If both are false, nothing is written or attached and no exception is
        // thrown, so the intent goes out without a file. Inside, characters such as / : * ? " < >
        // | + [ ] ' and backslash in the name become '-', so "A/B.csv" is saved as "A-B.csv".
        if (dir.mkdirs() || dir.isDirectory()) {

            /* replace invalid characters in file name with '-' */
            fileName = fileName.replaceAll("[" + "|\\\\?*<\":>+\\[\\]/'" + "]", "-");

            /* create file */
            File csv = new File(dir, fileName);

            /* write file */
            FileOutputStream out = new FileOutputStream(csv);
            // FileOutputStream truncates any existing file of the same name. The finally block
            // closes the stream even if write throws, and the IOException then passes up to the
            // caller. getBytes uses the platform default charset.
            try {
                out.write(contents.getBytes());
            } finally {
                out.close();
            }

            /* attach file */
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority string has to match the FileProvider that the app declares, or
            // getUriForFile throws. The read-permission flag added above lets the receiving mail
            // app open this content URI.
            Uri csvURI = FileProvider.getUriForFile(context,
                    "com.prironex.wey_tek.fileprovider", csv);

            // EXTRA_STREAM is the standard ACTION_SEND extra that carries the attachment URI.
            i.putExtra(Intent.EXTRA_STREAM, csvURI);
        }
    }

    /** confirm delete all jobs dialog */
    private void confirmDeleteAll() {

        /* create delete confirmation dialog */
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        dialog.setTitle(R.string.wt_projectDeleteAllDialogTitle);
        dialog.setMessage(R.string.wt_projectDeleteAllDialogMessage);

        /* positive button */
        dialog.setPositiveButton(R.string.wt_projectDeleteAllButton, new DialogInterface.OnClickListener() {
            // All projects are deleted in the database first, and the adapter is cleared only if
            // deleteProjects reports success.
            @Override
            public void onClick(DialogInterface dialog, int button) {

                /* delete jobs from database */
                if (mDatabaseHelper.deleteProjects()) {

                    /* remove from list if deleted */
                    projectAdapter.clear();
                }
            }
        });

        /* negative button */
        dialog.setNegativeButton(android.R.string.cancel, null);
        // The cancel button has a null listener, so it only closes the dialog.
        dialog.show();
    }
    /**
     * Informational dialog, shown when delete-all is pressed with an empty list; OK only dismisses
     * it.
     */
    private void alertNoJobToDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.wt_projectDeleteAllDialogTitle);
        builder.setMessage(R.string.wt_noJobToDelete);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Informational dialog, shown when email-all is pressed with an empty list; OK only dismisses
     * it.
     */
    private void alertNoJobToEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.wt_projectNoEmail);
        builder.setMessage(R.string.wt_noJobToEmail);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Informational dialog about email permissions; OK only dismisses it.
     */
    private void alertMailMayNeedPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setTitle(R.string.wt_emailPermissions);
        builder.setMessage(R.string.wt_emailPermissionsFull);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }


    /**
     * class: ProjectAdapter
     */
    private class ProjectAdapter extends ArrayAdapter<Project> {

        /**
         * The same list object is passed to ArrayAdapter as its backing list, so remove and clear
         * on the adapter also change mProjects, and getProjects sees those changes.
         */
        private ArrayList<Project> mProjects;

        /**
         * constructor
         */
        public ProjectAdapter(Context context, int textViewResourceId, ArrayList<Project> objects) {
            // The row layout is wt_project_cell. getView below is overridden, so it fills the row
            // views itself instead of using textViewResourceId.
            super(context, R.layout.wt_project_cell, textViewResourceId, objects);
            mProjects = objects;
        }

        /**
         * return all projects
         *
         * @return unmodifiable list of projects from ProjectAdapter
         */
        public List<Project> getProjects() {
            // Callers get a read-only view of the live list, so it still reflects later removals
            // but cannot be changed through it.
            return Collections.unmodifiableList(mProjects);
        }

        /**
         * return the wt_project with specific id
         *
         * @param id
         */
        public Project getProject(int id) {
            // A linear scan that compares the database id of each row; it returns null when no row
            // has that id, for example -1.
            for (int i = 0; i < getCount(); i++) {
                if (getItemId(i) == id) return getItem(i);
            }

            return null;
        }

        /**
         * get view: creates list view
         *
         * @param position
         * @param convertView
         * @param parent
         * @return View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when the list offers one, and a new one is inflated
            // only when convertView is null.
            View view = convertView;
            if (view == null) {
                LayoutInflater li = getActivity().getLayoutInflater();
                view = li.inflate(R.layout.wt_project_cell, null);
            }

            Resources appResources = getActivity().getResources();

            Project project = getItem(position);

            /* set name */
            TextView nameLabel = view.findViewById(R.id.rowProjectNameLabel);
            nameLabel.setText(project.getName());

            /* set weight value and date */
            TextView weightValueLabel = view.findViewById(R.id.rowProjectWeightValueLabel);
            TextView weightDateLabel = view.findViewById(R.id.rowProjectWeightDateLabel);

            int amountTransferredUnit = project.getAmountTransferredUnit();
            double amountTransferred = project.getAmountTransferred();
            long amountTransferredTime = project.getAmountTransferredTime();

            /* set amount label */
            String label = appResources.getString(R.string.wt_alarmAmountTransferredLabel);
            // WeyTekFormula turns the amount and its unit code into one display line, and turns
            // the stored time into a date text.
            String value = WeyTekFormula.formatWeightSingleLine(amountTransferred, amountTransferredUnit);

            weightValueLabel.setText(label + ": " + value);

            /* set date label */

            label = appResources.getString(R.string.wt_projectRowWeightDateLabel);
            value = WeyTekFormula.formatDate(amountTransferredTime);

            weightDateLabel.setText(label + ": " + value);

            return view;
        }


        /**
         * return the id of the item at position
         *
         * @param position
         * @return int
         */
        @Override
        public long getItemId(int position) {
            // The project's database id is used as the row id, which is why the click listener and
            // getProject can treat row ids as database ids.
            return getItem(position).getId();
        }
    }
}
