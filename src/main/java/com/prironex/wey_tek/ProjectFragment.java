/*
 * Lists the stored projects and lets the user edit, delete or e-mail them as CSV. Tapping a row
 * opens an options dialog. Each dialog is shown with this fragment as its target and a request
 * code, and onActivityResult dispatches on that code to the result handlers, which may open a
 * further dialog. The adapter is rebuilt from the database in each onStart; after a successful
 * database change it is updated in place. Exports write CSV to a file on external storage and
 * attach that file to a send intent opened through a chooser.
 */
package com.prironex.wey_tek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
	private DBHelper mDatabaseHelper;
	private ProjectAdapter projectAdapter;
	/**
	 * Each launch method pairs its dialog with one of these codes so onActivityResult can tell
	 * which dialog answered.
	 */
	private final int REQUEST_OPTIONS = 1, REQUEST_EDIT = 2, REQUEST_DELETE = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mDatabaseHelper = DBHelper.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.wt_project_fragment, container, false);
		
		Button deleteAllButton = (Button) v.findViewById(R.id.wt_projectDeleteAllButton);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks can only arrive after onStart has created the adapter, and an empty list
				// makes the button do nothing.
				if (projectAdapter.getCount() > 0) {
					confirmDeleteAll();
				}
			}
		});

		Button emailAllButton = (Button) v.findViewById(R.id.wt_projectEmailAllButton);
		emailAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (projectAdapter.getCount() > 0) {
					exportAllProjects();
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Row ids are project database ids (see ProjectAdapter.getItemId), so the project
				// is re-read directly by id to get its current name.
				Project selectedProject = mDatabaseHelper.getProject((int)id);
				
				launchOptions((int)id, selectedProject.getName());
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		ArrayList<Project> activeProjects = mDatabaseHelper.getProjects();
		
		// A fresh adapter on every start shows changes made while the fragment was stopped.
		projectAdapter = new ProjectAdapter(getActivity(), R.id.rowProjectNameLabel, activeProjects);
		setListAdapter(projectAdapter);
	}
	
	private void launchOptions(int projectId, String projectName) {
		ProjectOptionsDialogFragment optionsDialog = new ProjectOptionsDialogFragment();
		Bundle args = new Bundle();
		args.putInt("_id", projectId);
		args.putString("name", projectName);
		optionsDialog.setArguments(args);
		optionsDialog.setTargetFragment(this, REQUEST_OPTIONS);
		optionsDialog.show(getFragmentManager(), "ProjectOptionsDialog");
	}
	
	private void launchEdit(int projectId, String projectName) {
		ProjectEditDialogFragment editDialog = new ProjectEditDialogFragment();

		Bundle args = new Bundle();
		args.putInt("_id", projectId);
		args.putString("name", projectName);
		editDialog.setArguments(args);
		editDialog.setTargetFragment(this, REQUEST_EDIT);
		editDialog.show(getFragmentManager(), "ProjectEditDialog");
	}
	
	private void launchDelete(int projectId, String projectName) {
		ProjectDeleteDialogFragment deleteDialog = new ProjectDeleteDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("_id", projectId);
		args.putString("name", projectName);
		deleteDialog.setArguments(args);
		deleteDialog.setTargetFragment(this, REQUEST_DELETE);
		deleteDialog.show(getFragmentManager(), "ProjectDeleteDialog");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; the dialogs here send no other code.
		if (resultCode == Activity.RESULT_OK) {
			// -1 stands in when the intent carries no "_id" extra.
			int projectId = data.getIntExtra("_id", -1);
			
			switch (requestCode) {
				case REQUEST_OPTIONS:
					String optionString = data.getStringExtra(ProjectOptionsDialogFragment.EXTRA_PROJECT_OPTION);
					String projectName = data.getStringExtra("name");
					
					resultOptions(optionString, projectName, projectId);
					break;
				case REQUEST_EDIT:
					String newName = data.getStringExtra(ProjectEditDialogFragment.EXTRA_NEW_NAME);
					
					resultEdit(newName, projectId);
					break;
				case REQUEST_DELETE:
					resultDelete(projectId);
					break;
			}
		}
	}
	
	private void resultOptions(String optionString, String projectName, int projectId) {
		Resources res = getResources();
		
		// Options are matched by their displayed text, so these resources must match those in
		// ProjectOptionsDialogFragment, and unmatched text does nothing.
		if (optionString.equals(res.getString(R.string.wt_projectOptionsEdit))) {
			launchEdit(projectId, projectName);
		} else if (optionString.equals(res.getString(R.string.wt_projectOptionsDelete))) {
			launchDelete(projectId, projectName);
		} else if (optionString.equals(res.getString(R.string.wt_projectOptionsExportCsv))) {
			resultExport(projectId, projectName);
		}
	}
	
	private void resultEdit(String newName, int projectId) {
		// An empty typed name leaves the project unchanged.
		if (newName.length() > 0) {
			// The adapter's own Project object is renamed, so notifyDataSetChanged shows the new
			// name without reloading from the database.
			Project project = projectAdapter.getProject(projectId);
			project.setName(newName);
			
			if (mDatabaseHelper.updateProject(project)) {
				projectAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void resultDelete(int projectId) {
		// The row leaves the list only when the database reports the delete succeeded.
		if (mDatabaseHelper.deleteProject(projectId)) {			
			Project toDelete = projectAdapter.getProject(projectId);
			
			projectAdapter.remove(toDelete);
		}
	}
	
	private void resultExport(int projectId, String projectName) {
		Resources res = getResources();
		Project project = projectAdapter.getProject(projectId);
		
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/csv");
		// The subject is the application name plus the project name, and the body carries the
		// e-mail signature.
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.wt_application) + " " + projectName);
		mailIntent.putExtra(Intent.EXTRA_TEXT, MailComposer.getEmailSignature(getActivity()));

		String csv = MailComposer.getCsv(getActivity(), project);
		
		// If writing fails, the user is told and the chooser does not open.
		try {
			attachFileContents(getActivity(), csv, projectName + ".csv", mailIntent);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.wt_projectCsvFailed, Toast.LENGTH_LONG).show();
			return;
		}
		
		startActivity(Intent.createChooser(mailIntent, res.getString(R.string.wt_projectOptionsExportCsv)));
	}
	
	private void exportAllProjects() {
		Resources res = getResources();
		
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/csv");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.wt_application) + " " + res.getString(R.string.wt_projectBarTitle));
		
		int projectCount = projectAdapter.getCount();
		// The body opens with a plural-aware count. For example, 3 projects picks the plural form
		// with 3 filled in, then a blank line and the signature.
		String body = res.getQuantityString(R.plurals.wt_projectQuantity, projectCount, projectCount) + "\n\n" + MailComposer.getEmailSignature(getActivity());
		mailIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		// Reads a read-only view of the list the adapter displays.
		String csv = MailComposer.getCsv(getActivity(), projectAdapter.getProjects());
		
		try {
			attachFileContents(getActivity(), csv, res.getString(R.string.wt_application) + ".csv", mailIntent);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.wt_projectCsvFailed, Toast.LENGTH_LONG).show();
			return;
		}
		
		startActivity(Intent.createChooser(mailIntent, res.getString(R.string.wt_projectOptionsExportCsv)));
	}
	
	private static void attachFileContents(Context context, String fileContents, String fileName, Intent intent) throws IOException {
        // The directory is named after the package. The result of mkdirs is ignored, so a
        // directory that cannot be made shows up as an IOException when the stream opens, which
        // both callers turn into a toast.
        String externalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        File dir = new File(externalDirPath + "/" + context.getPackageName());
        dir.mkdirs();
        
        // characters not allowed in file names are replaced with '-'
        final String fileNameReserved = "|\\\\?*<\":>+\\[\\]/'";
        // For example, "A/B:C.csv" is written as "A-B-C.csv".
        File weightFile = new File(dir, fileName.replaceAll("[" + fileNameReserved + "]", "-"));
        final FileOutputStream outs = new FileOutputStream(weightFile);
        try {
            // getBytes with no argument encodes in the platform default charset.
            outs.write(fileContents.getBytes());
        } finally {
            // The stream closes even when write throws, and the exception still reaches the
            // caller.
            outs.close();
        }
        
		// Attached only after the file is fully written, so the receiving app reads the finished
		// file through this file Uri.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(weightFile));		
	}
	
	private void confirmDeleteAll() {
        AlertDialog.Builder deleteAllBuilder = new AlertDialog.Builder(getActivity());
        
        deleteAllBuilder.setTitle(R.string.wt_projectDeleteAllDialogTitle);
        deleteAllBuilder.setMessage(R.string.wt_projectDeleteAllDialogMessage);
        
        deleteAllBuilder.setPositiveButton(R.string.wt_projectDeleteAllButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The list is cleared only when the database reports success.
				if (mDatabaseHelper.deleteProjects()) {
					projectAdapter.clear();
				}
			}
        });
        deleteAllBuilder.setNegativeButton(android.R.string.cancel, null);
        
        deleteAllBuilder.show();
	}
	
	/**
	 * Keeps the list it was built with, which is also the list ArrayAdapter works on, so
	 * getProjects reflects later removals and clears.
	 */
	private class ProjectAdapter extends ArrayAdapter<Project> {
		private ArrayList<Project> mProjects;
		
		public ProjectAdapter(Context context, int textViewResourceId, ArrayList<Project> items) {
			super(context, R.layout.wt_project_cell, textViewResourceId, items);
			
			mProjects = items;
		}
		
		public List<Project> getProjects() {
			return Collections.unmodifiableList(mProjects);
		}
		
		/**
		 * A linear scan compares each row's database id and returns null when no row matches.
		 */
		public Project getProject(int id) {
			for (int i = 0; i < getCount(); i++) {
				if (getItemId(i) == id) {
					return getItem(i);
				}
			}
			return null;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			
			// A recycled row view is reused; otherwise a new row is inflated with no parent.
			if (v == null) {
				LayoutInflater vi = getActivity().getLayoutInflater();
				v = vi.inflate(R.layout.wt_project_cell, null);
			}
			
			Resources res = getActivity().getResources();
			
			Project project = getItem(position);
			
			TextView nameLabel = (TextView) v.findViewById(R.id.rowProjectNameLabel);
			nameLabel.setText(project.getName());
			
			TextView weightValueLabel = (TextView) v.findViewById(R.id.rowProjectWeightValueLabel);
			TextView weightDateLabel = (TextView) v.findViewById(R.id.rowProjectWeightDateLabel);

			int unit = project.getAmountTransferredUnit();
			
			// Shows the transferred amount in its stored unit, together with the combined pound
			// value, on one line.
			weightValueLabel.setText(res.getString(R.string.wt_alarmAmountTransferredLabel) + ": " + WeyTekFormula.formatWeightSingleLine(project.getAmountTransferred(), unit, project.getAmountTransferredCombinedLb()));
			weightDateLabel.setText(res.getString(R.string.wt_projectRowWeightDateLabel) + ": " + WeyTekFormula.formatDate(project.getAmountTransferredTime()));			
			
			return v;
		}
		
		/**
		 * Makes row ids equal project database ids, which both onItemClick and getProject rely on.
		 */
		public long getItemId(int position) {
			return getItem(position).getId();
		}
	}
}
