/*
 * Shows one stored project for editing and writes a changed name and notes back through DBHelper.
 * onCreate reads the project id from the static ProjectFragment.projectid, loads that project, and
 * fills the name, amount, date, duration and notes views. onStart then builds a ProjectAdapter
 * over every stored project, and the save path uses it to find the same Project object by id.
 * Tapping the name or the notes opens a text dialog whose OK changes only the on-screen text. The
 * save button reads those texts, updates the database and finishes, while cancel just finishes.
 */
package com.prironex.wey_tek.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prironex.wey_tek.ProjectHelp;
import com.prironex.wey_tek.R;
import com.prironex.wey_tek.helper.WeyTekFormula;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;
import com.prironex.wey_tek.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectViewEditDialogFragment extends AppCompatActivity {

	// TextView
	private TextView m_Name, m_AmountTransfer, m_DateTime, m_Duration, m_Notes;
	
	/**
	 * Set by getProjectDetails and read by setProjectDetailsToView, so the load has to run before
	 * the display step.
	 */
	private Project selectedProject;
	private int m_Projectid;

	private Button saveButton, cancelButton;
	private DBHelper mDatabaseHelper;
	private ProjectAdapter projectAdapter;
	/**
	 * Values copied from the loaded project; m_Projectname and mNotes also pre-fill the two edit
	 * dialogs.
	 */
	private String m_Projectname;
	private String mDateTime;
	private String mDuration;
	private String mNotes;
	/**
	 * Last text accepted in each dialog; the save path reads the views themselves, not these
	 * fields.
	 */
	private String m_NewName;
	private String m_NewNotes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, which would otherwise find no
		// views.
		setContentView(R.layout.wt_project_view_edit_dialog);

		setupActionBar();

		mDatabaseHelper = DBHelper.getInstance(getApplicationContext());
		// The project to edit comes from a static field on ProjectFragment and is not read from
		// the intent, so that field must hold the right id before this activity starts.
		m_Projectid = ProjectFragment.projectid;

		m_Name = findViewById(R.id.wt_projectEditName);
		m_Name.requestFocus();
		m_Name.setHint(getResources().getString(R.string.wt_projectNameLabel));
		m_Name.setHintTextColor(Color.parseColor("#C0C0C0"));
		m_AmountTransfer = findViewById(R.id.wt_projectEditAmountTransfer);
		m_DateTime = findViewById(R.id.wt_projectEditDate);
		m_Duration = findViewById(R.id.wt_projectEditTimeDuration);
		m_Notes = findViewById(R.id.wt_projectEditJobNotes);	
		m_Notes.setHint(getResources().getString(R.string.wt_projectJobNotes));
		m_Notes.setHintTextColor(Color.parseColor("#C0C0C0"));
		
		// These two fields only show fixed label text from resources; their contents are never
		// read back.
		final EditText editName = findViewById(R.id.wt_projectEditJobName);
		editName.setText(getResources().getString(R.string.wt_projectNameLabel));
		final EditText editJobNotes = findViewById(R.id.wt_projectEditNotesName);
		editJobNotes.setText(getResources().getString(R.string.wt_projectJobNotes));

		final Button editsaveButton = findViewById(R.id.wt_editSaveButton);
		editsaveButton.setText(getResources().getString(R.string.wt_ok));
		final Button editCancelButton = findViewById(R.id.wt_editCancelButton);
		editCancelButton.setText(getResources().getString(R.string.wt_cancel));
	
		// Load first: setProjectDetailsToView dereferences selectedProject and uses the strings
		// set by getProjectDetails.
		getProjectDetails(m_Projectid);
		setProjectDetailsToView(m_Projectname);

		// Same view id as editsaveButton above, so this is the button that receives the save
		// listener.
		saveButton = findViewById(R.id.wt_editSaveButton);
		saveButton.setOnClickListener(onSaveListener);
		cancelButton = findViewById(R.id.wt_editCancelButton);
		cancelButton.setOnClickListener(onCancelListener);

		m_Name.setOnClickListener(onEditJobNamelListener);
		m_Notes.setOnClickListener(onEditJobNotesListener);
	}

	/**
	 * Finishing and relaunching with the same intent makes onCreate run again, so the views are
	 * reloaded from the database whenever the activity comes back from the stopped state.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		this.finish();
		this.startActivity(this.getIntent());
	}

	private final OnClickListener onEditJobNamelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder  = new AlertDialog.Builder(ProjectViewEditDialogFragment.this, R.style.AlertDialogCustom);
			builder.setTitle(R.string.wt_projectNameLabel);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			View view = inflater.inflate(R.layout.wt_project_save_dialog, null);
			builder.setView(view);

			final EditText newTextJobName = view.findViewById(R.id.wt_projectEditInput);
			// Pre-filled with the name loaded from the database, not with an earlier accepted
			// edit, so reopening the dialog shows the stored name.
			newTextJobName.setText(m_Projectname);
			// Places the cursor after the last character so typing appends to the existing text.
			newTextJobName.setSelection(newTextJobName.getText().length());
			
			// OK only changes the visible name; the database is written later, when the save
			// button is pressed.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_NewName = newTextJobName.getText().toString();
					m_Name.setText(m_NewName);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
			
			// Focuses the input and forces the soft keyboard open so the user can type at once.
			newTextJobName.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		} 
	};

	private final OnClickListener onEditJobNotesListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder  = new AlertDialog.Builder(ProjectViewEditDialogFragment.this, R.style.AlertDialogCustom);
			builder.setTitle(R.string.wt_projectJobNotes);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.wt_project_save_dialog, null);
			builder.setView(view);
			final EditText newTextJobNotes = view.findViewById(R.id.wt_projectEditInput);
			// Pre-filled from the loaded notes, which may be null; a null leaves the input empty.
			newTextJobNotes.setText(mNotes);
			newTextJobNotes.setSelection(newTextJobNotes.getText().length());

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_NewNotes = newTextJobNotes.getText().toString();
					m_Notes.setText(m_NewNotes);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
			
			newTextJobNotes.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
	};

	/**
	 * If mDatabaseHelper is null nothing is loaded, and the fields keep their previous values.
	 */
	private void getProjectDetails(int id) {
		if (mDatabaseHelper != null) {

			selectedProject = mDatabaseHelper.getProject(id);

			m_Projectname = selectedProject.getName();
			// The transfer time is converted to display text once here, and the result is reused
			// by the date view.
			mDateTime = WeyTekFormula.formatDate(selectedProject.getAmountTransferredTime());
			mDuration = selectedProject.getTimeDuration();
			mNotes = selectedProject.getNotes();	
		}
	}

	private void setProjectDetailsToView(String projectName) {

		// A null name shows as an empty field rather than the text "null".
		if (projectName != null) {
			m_Name.setText(projectName);
		} else {
			m_Name.setText("");
		}

		// The stored unit type goes to WeyTekFormula.formatWeightSingleLine together with the
		// amount, and the result follows the label and ": ".
		int unitType = selectedProject.getAmountTransferredUnit();
		m_AmountTransfer.setText(getResources().getString(R.string.wt_alarmAmountTransferredLabel) + ": " +
				WeyTekFormula.formatWeightSingleLine(selectedProject.getAmountTransferred(), unitType));
		
		m_DateTime.setText(getResources().getString(R.string.wt_projectDateLabel) + ": " + mDateTime);
		m_Duration.setText(getResources().getString(R.string.wt_projectDurationLabel)+ ": " + mDuration);
		
		// Null notes show as an empty field.
		if(mNotes == null){
			m_Notes.setText("");
		} else {
			m_Notes.setText(mNotes);
		}
	}
	
	private final OnClickListener onSaveListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the current view text, so it holds the dialog edits if any were accepted and
			// the loaded values otherwise.
			String saveName = m_Name.getText().toString();
			String saveNotes = m_Notes.getText().toString();
			resultEdit(saveName, m_Projectid, saveNotes);
			// finish runs whether or not resultEdit wrote anything, so an empty name closes the
			// screen without saving.
			finish();    
		}
	};

	private final OnClickListener onCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();  
		}
	};
	
	/**
	 * A non-empty name is needed for any write: name "" with notes "x" saves nothing, not even the
	 * notes. The Project comes from the adapter, is changed in place, and is passed to
	 * updateProject; notifyDataSetChanged runs only when that call returns true.
	 */
	private void resultEdit(String newName, int id, String newNotes) {
		// Only save a non-empty name
		if (newName.length() > 0) {
			Project project = projectAdapter.getProject(id);
			project.setName(newName);
			project.setNotes(newNotes);
			if (mDatabaseHelper.updateProject(project)) {
				projectAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs after onCreate and on each return to the foreground, so the adapter is rebuilt from a
	 * fresh getProjects list before any button can be pressed.
	 */
	@Override
	public void onStart() {
		super.onStart();
		SettingsActivity.updateOrientation(this);

		// Create and populate an array adapter since we have data.
		ArrayList<Project> projects = mDatabaseHelper.getProjects();
		projectAdapter = new ProjectAdapter(getApplicationContext(),
				R.id.rowProjectNameLabel, projects);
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
		 * Linear search by database id, not by position. With ids [4, 7, 9], projectId 7 matches
		 * position 1 and returns that project, while projectId 5 matches nothing and returns null.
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
		 * The item id is the project's database id, which lets getProject compare positions
		 * against stored ids.
		 */
		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}
	}


}
