/*
 * Shows the read-only details of one stored project and offers edit, email and delete actions on
 * it. onCreate takes the project id from the static ProjectFragment.projectid, loads the project
 * through DBHelper, and writes labelled text into five views. onStart builds a ProjectAdapter over
 * all stored projects, and the email and delete paths use it to find the Project object by id.
 * Edit opens ProjectViewEditDialogFragment, which reads the same static id; when the user returns,
 * onRestart relaunches this activity so the edited values are reloaded. Delete asks for
 * confirmation first, and email sends the project as a CSV attachment through a chooser.
 */
package com.prironex.wey_tek.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prironex.wey_tek.ProjectHelp;
import com.prironex.wey_tek.R;
import com.prironex.wey_tek.helper.MailComposer;
import com.prironex.wey_tek.helper.WeyTekFormula;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;
import com.prironex.wey_tek.settings.SettingsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectViewJobDialogFragment extends AppCompatActivity {

    // TextView
    private TextView	m_Name, m_AmountTransfer, m_DateTime, m_Duration, m_Notes;

    /**
     * Set by getProjectDetails and read by setProjectDetailsToView, so the load must run first.
     */
    private Project selectedProject;
    private int m_Projectid;

    /**
     * The three action buttons; their labels are set from resources in setProjectDetailsToView.
     */
    private Button deleteButton, editButton, emailButton;
    private DBHelper mDatabaseHelper;
    private ProjectAdapter projectAdapter;
    private String m_Projectname;
    private String mDateTime;
    private String mDuration;
    /**
     * Values copied from the loaded project; m_Projectname also names the email subject and
     * attachment.
     */
    private String mNotes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.wt_project_viewdetails_dialog);

        setupActionBar();

        mDatabaseHelper = DBHelper.getInstance(getApplicationContext());
        // The id is not read from the intent, so ProjectFragment.projectid must already hold the
        // chosen project when this activity starts.
        m_Projectid = ProjectFragment.projectid;
        m_Name = findViewById(R.id.wt_viewName);
        m_AmountTransfer = findViewById(R.id.wt_viewAmountTransfer);
        m_DateTime = findViewById(R.id.wt_viewDate);
        m_Duration = findViewById(R.id.wt_viewTimeDuration);
        m_Notes = findViewById(R.id.wt_viewNotes);

        // Load before display: setProjectDetailsToView dereferences selectedProject and the
        // strings set here.
        getProjectDetails(m_Projectid);
        setProjectDetailsToView(m_Projectname);

        deleteButton = findViewById(R.id.wt_deletebutton);
        deleteButton.setOnClickListener(onDeleteListener);
        editButton = findViewById(R.id.wt_editbutton);
        editButton.setOnClickListener(onEditListener);
        emailButton = findViewById(R.id.wt_emailbutton);
        emailButton.setOnClickListener(onEmailListener);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        this.finish();
        // Finishing and starting the same intent reruns onCreate after the user returns, for
        // example from the edit screen, so a changed name or notes are read again from the
        // database.
        this.startActivity(this.getIntent());
    }

    private final OnClickListener onEditListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // No extras are passed; the edit screen finds the project through
            // ProjectFragment.projectid, which still holds this project's id.
            startActivity(new Intent(getBaseContext(),ProjectViewEditDialogFragment.class));

        }
    };

    private final OnClickListener onEmailListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the name loaded in onCreate for the subject and the attachment file name.
            emailThisJob(m_Projectid, m_Projectname);
        }
    };

    private final OnClickListener onDeleteListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing is deleted until the user confirms in this dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(ProjectViewJobDialogFragment.this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.wt_projectDeleteTitle);
            builder.setMessage(R.string.wt_deleteJob);
            builder.setPositiveButton("Delete",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // The database row is removed first; only when deleteProject
                                // returns true is the project dropped from the adapter and the
                                // screen closed. If the delete fails the screen stays open, and a
                                // NullPointerException raised here is printed with the screen left
                                // open as well.
                                if (mDatabaseHelper.deleteProject(m_Projectid)) {
                                    Project project = projectAdapter.getProject(m_Projectid);
                                    projectAdapter.remove(project);
                                    finish();
                                }
                            } catch (final NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    };

    private void getProjectDetails(int id) {
        // If mDatabaseHelper is null nothing is loaded and the fields keep their previous values.
        if (mDatabaseHelper != null) {

            selectedProject = mDatabaseHelper.getProject(id);
            m_Projectname = selectedProject.getName();
            mDateTime = WeyTekFormula.formatDate(selectedProject.getAmountTransferredTime());
            mDuration = selectedProject.getTimeDuration();
            mNotes = selectedProject.getNotes();
        }
    }

    private void setProjectDetailsToView(String projectName) {

        // Each line is a resource label, ": " and the value, for example the label followed by ":
        // Barn"; a null name leaves only the label and separator.
        if (projectName != null) {
            m_Name.setText(getResources().getString(R.string.wt_projectNameLabel) + ": " + projectName);
        } else {
            m_Name.setText(getResources().getString(R.string.wt_projectNameLabel) + ": ");
        }

        // The stored unit type goes to WeyTekFormula.formatWeightSingleLine together with the
        // amount.
        int unitType = selectedProject.getAmountTransferredUnit();
        m_AmountTransfer.setText(getResources().getString(R.string.wt_alarmAmountTransferredLabel) + ": " +
                WeyTekFormula.formatWeightSingleLine(selectedProject.getAmountTransferred(), unitType));
        m_DateTime.setText(getResources().getString(R.string.wt_projectDateLabel) + ": " + mDateTime);
        m_Duration.setText(getResources().getString(R.string.wt_projectDurationLabel)+ ": " + mDuration);

        // Null notes show the label alone rather than the text "null".
        if(mNotes == null){
            m_Notes.setText(getResources().getString(R.string.wt_projectJobNotes) + ": ");
        } else {
            m_Notes.setText(getResources().getString(R.string.wt_projectJobNotes) + ": " + mNotes);
        }

        // Button texts come from string resources, so they follow the device language.
        final Button emailbutton = findViewById(R.id.wt_emailbutton);
        emailbutton.setText(getResources().getString(R.string.wt_email));
        final Button editbutton = findViewById(R.id.wt_editbutton);
        editbutton.setText(getResources().getString(R.string.wt_edit));
        final Button deletebutton = findViewById(R.id.wt_deletebutton);
        deletebutton.setText(getResources().getString(R.string.wt_delete));
    }


    @Override
    public void onStart() {
        // Runs after onCreate and on each return to the foreground, rebuilding the adapter from a
        // fresh getProjects list before the email or delete buttons can use it.
        super.onStart();
        SettingsActivity.updateOrientation(this);
        // Create and populate an array adapter since we have data.
        ArrayList<Project> projects = mDatabaseHelper.getProjects();
        projectAdapter = new ProjectAdapter(getApplicationContext(),
                R.id.rowProjectNameLabel, projects);
    }

    private void emailThisJob(int projectid, String projectName) {
        Resources resources = getResources();
        // Looks up the adapter's copy of the project by id; that Project is the one converted to
        // CSV below.
        Project project = projectAdapter.getProject(projectid);
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Declares the shared content as CSV, which limits the chooser to apps that accept that
        // MIME type.
        emailIntent.setType("text/csv");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                resources.getString(R.string.wt_application) + " " + projectName);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                MailComposer.getEmailSignature(getApplicationContext()));

        String csv = MailComposer.getCsv(getApplicationContext(), project);

        // If attaching fails, the user is told and the chooser does not open.
        try {
            // The attachment is named after the project, so a project called Barn is sent as
            // Barn.csv.
            ProjectFragment.attachFileContents(getApplicationContext(), csv, projectName + ".csv", emailIntent);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.wt_projectCsvFailed, Toast.LENGTH_LONG).show();
            return;
        }

        // Wraps the intent in a chooser so the user picks the mail app, titled with the
        // email-this-job string.
        startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.wt_projectOptionsEmailThisJob)));
    }

    /**
     * Hides the title and shows the custom wt_action_bar view on a white background.
     */
    private void setupActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.wt_action_bar, null);

        getSupportActionBar().setCustomView(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.wt_project_activity,
                menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Help and preferences each start their own activity; the superclass result is returned in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wt_menuHelp:
                startActivity(new Intent(this, ProjectHelp.class));
                break;
            case R.id.wt_menuPreferences:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

        }
        return super.onOptionsItemSelected(item);
    }
    private void alertMailMayNeedPermissions() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        dialog.setTitle(R.string.wt_emailPermissions);
        dialog.setMessage(R.string.wt_emailPermissionsFull);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }
    /**
     * Adapter to bind the rows with the list.
     */
    private class ProjectAdapter extends ArrayAdapter<Project> {

        private ArrayList<Project> mProjects;

        /**
         * Rows use the wt_project_cell layout with rowProjectNameLabel as the text view, and the
         * list reference is kept for getProjects.
         */
        public ProjectAdapter(Context context, int textViewResourceId,
                              ArrayList<Project> projects) {
            super(context, R.layout.wt_project_cell, textViewResourceId,
                    projects);
            this.mProjects = projects;
        }

        /**
         * A read-only view over the adapter's list, so callers cannot add or remove projects
         * through it.
         */
        public List<Project> getProjects() {
            return Collections.unmodifiableList(mProjects);
        }

        /**
         * Linear search by database id, not by position. With ids [4, 7, 9], projectId 9 matches
         * position 2 and returns that project, while an id not in the list returns null.
         */
        public Project getProject(int projectId) {
            Project selectedProject = null;
            for(int i = 0; i < getCount(); i++){
                if(getItemId(i) == projectId){
                    selectedProject = getItem(i);
                    break;
                }
            }
            return selectedProject;
        }

        /**
         * The item id is the project's database id, so getProject compares stored ids rather than
         * list positions.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }
    }


}
