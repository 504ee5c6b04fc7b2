/*
 * Robolectric tests for ProjectActivity, the jobs list reached through the main screen's menu.
 * Each test stores jobs directly through DBHelper with save, opens the list, taps rows and
 * options, and presses the latest dialog's positive button. It then checks both the database and
 * the views. Emailed jobs are read back by opening the content Uri inside the chooser's
 * ACTION_SEND intent, as a receiving mail app would.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prironex.wey_tek.fragments.ProjectViewEditDialogFragment;
import com.prironex.wey_tek.fragments.ProjectViewJobDialogFragment;
import com.prironex.wey_tek.helper.WeyTekFormula;
import com.prironex.wey_tek.model.DBHelper;
import com.prironex.wey_tek.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

/** The Jobs screen: list, options, view, edit, delete and email. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    /**
     * The attached text must match exactly: this header, rows joined by "\n" and no trailing
     * newline.
     */
    private static final String HEADER = "Job Name,Date,Amount,Duration,Notes\n";

    /**
     * JUnit builds a new instance for every test, so each test gets its own host and database
     * handle.
     */
    private final AppHost host = new AppHost();
    private final DBHelper mDb = DBHelper.getInstance(host.app);

    /** Stores a finished job as ProjectSaveDialogFragment does. */
    private Project save(String name, double amount, int unit, String notes) {
        Project project = mDb.insertProject(name);
        // Unit 1 shows as lb and unit 3 as kg, as the list and CSV checks below show.
        project.setAmountTransferred(amount, unit);
        // A time of 0 makes the date column equal WeyTekFormula.formatDate(0) in every check.
        project.setAmountTransferredTime(0);
        project.setTimeDuration("00:01:30");
        project.setNotes(notes);
        mDb.updateProject(project);
        return project;
    }

    private ProjectActivity openProjects() {
        StatusBarActivity main = host.launch().get();
        shadowOf(main).clickMenuItem(R.id.wt_menuProject);
        // The menu click only starts ProjectActivity; host.open builds the screen that was
        // started.
        return host.open(main, ProjectActivity.class);
    }

    private ListView list(ProjectActivity projects) {
        ListView list = projects.findViewById(android.R.id.list);
        // Lays out the rows so that getChildCount and getChildAt return real row views.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps the job at position and picks an option: 0 View, 1 Edit, 2 Email This Job, 3 Delete. */
    private void pick(ProjectActivity projects, int position, int option) {
        shadowOf(list(projects)).performItemClick(position);
        host.idle(0);
        // The option index follows the dialog's item order, which
        // listShowsEachJobAndTapOffersOptions checks.
        shadowOf(dialog()).clickOnItem(option);
        host.idle(0);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses the latest dialog's positive button. */
    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the CSV file that the chooser's ACTION_SEND carries, read as a mail app reads it. */
    private String attachedCsv() throws Exception {
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // The "\\A" delimiter reads the whole stream as one token; an empty stream makes
            // next() throw NoSuchElementException.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void listShowsEachJobAndTapOffersOptions() {
        save("Job1", 2.5, 1, null);
        save("Job2", 3, 3, null);
        ListView list = list(openProjects());

        // Rows follow insertion order, so row 1 is Job2.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Job2", text(row.findViewById(R.id.rowProjectNameLabel)));
        // Worked: an amount of 3 with unit 3 shows with two decimals as "3.00 kg".
        assertEquals("Amount transferred: 3.00 kg", text(row.findViewById(R.id.rowProjectWeightValueLabel)));
        assertEquals("Date: " + WeyTekFormula.formatDate(0), text(row.findViewById(R.id.rowProjectWeightDateLabel)));

        shadowOf(list).performItemClick(0);
        host.idle(0);
        assertEquals("Job1", shadowOf(dialog()).getTitle().toString());
        assertEquals("[View, Edit, Email This Job, Delete]", Arrays.toString(shadowOf(dialog()).getItems()));
    }

    @Test
    public void viewShowsDetailsWithEditEmailAndDelete() throws Exception {
        save("Job1", 2.5, 1, "north tank");
        ProjectActivity projects = openProjects();
        pick(projects, 0, 0);
        // The View option opens this job screen, which carries its own edit, email and delete
        // buttons.
        ProjectViewJobDialogFragment view = host.open(projects, ProjectViewJobDialogFragment.class);

        assertEquals("Job Name: Job1", text(view.findViewById(R.id.wt_viewName)));
        assertEquals("Amount transferred: 2.50 lb", text(view.findViewById(R.id.wt_viewAmountTransfer)));
        assertEquals("Date: " + WeyTekFormula.formatDate(0), text(view.findViewById(R.id.wt_viewDate)));
        assertEquals("Duration: 00:01:30", text(view.findViewById(R.id.wt_viewTimeDuration)));
        assertEquals("Notes: north tank", text(view.findViewById(R.id.wt_viewNotes)));

        view.findViewById(R.id.wt_editbutton).performClick();
        host.open(view, ProjectViewEditDialogFragment.class);
        view.findViewById(R.id.wt_emailbutton).performClick();
        // The amount column pads the unit with three spaces, as in "2.50   lb".
        assertTrue(attachedCsv().endsWith(",2.50   lb,00:01:30,north tank"));
        view.findViewById(R.id.wt_deletebutton).performClick();
        assertEquals("Delete this job?", message());
        ok();
        assertTrue(mDb.getProjects().isEmpty());
        // A confirmed delete removes the job and closes the view screen.
        assertTrue(view.isFinishing());
    }

    @Test
    public void editSavesNameAndNotes() {
        Project job = save("Job1", 2.5, 1, null);
        ProjectActivity projects = openProjects();
        pick(projects, 0, 1);
        ProjectViewEditDialogFragment edit = host.open(projects, ProjectViewEditDialogFragment.class);

        edit.findViewById(R.id.wt_projectEditName).performClick();
        ((TextView) dialog().findViewById(R.id.wt_projectEditInput)).setText("Tank 2");
        ok();
        edit.findViewById(R.id.wt_projectEditJobNotes).performClick();
        ((TextView) dialog().findViewById(R.id.wt_projectEditInput)).setText("slow");
        ok();
        edit.findViewById(R.id.wt_editSaveButton).performClick();

        // Both edits are checked after the save button, read again from the database by the job's
        // id.
        assertEquals("Tank 2", mDb.getProject(job.getId()).getName());
        assertEquals("slow", mDb.getProject(job.getId()).getNotes());
    }

    @Test
    public void deleteAndDeleteAllAskThenRemove() {
        save("Job1", 2.5, 1, null);
        save("Job2", 2.5, 1, null);
        ProjectActivity projects = openProjects();
        ListView list = list(projects);
        pick(projects, 0, 3);
        assertEquals("Delete the job Job1?", message());
        ok();
        assertEquals("Job2", mDb.getProjects().get(0).getName());
        // The open list's adapter drops the row without the screen being reopened.
        assertEquals(1, list.getAdapter().getCount());

        projects.findViewById(R.id.wt_projectDeleteAllButton).performClick();
        ok();
        assertTrue(mDb.getProjects().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        projects.findViewById(R.id.wt_projectDeleteAllButton).performClick();
        // With the database empty, delete-all shows a message and asks nothing.
        assertEquals("There are no jobs to delete.", message());
    }

    @Test
    public void emailThisJobAndAllAttachTheCsv() throws Exception {
        save("Job1", 2.5, 1, "north");
        save("Job2", 3, 3, null);
        ProjectActivity projects = openProjects();
        pick(projects, 0, 2);
        // A CSV row holds name, date, padded amount, duration and notes, in the header's order.
        String job1 = "Job1," + WeyTekFormula.formatDate(0) + ",2.50   lb,00:01:30,north";
        assertEquals(HEADER + job1, attachedCsv());

        projects.findViewById(R.id.wt_projectEmailAllButton).performClick();
        // an empty row between the jobs
        assertEquals(HEADER + job1 + "\n,,,,\nJob2," + WeyTekFormula.formatDate(0) + ",3.00   kg,00:01:30,",
                attachedCsv());
    }

    @Test
    public void emailAllWithNoJobsAlerts() {
        ProjectActivity projects = openProjects();
        projects.findViewById(R.id.wt_projectEmailAllButton).performClick();
        assertEquals("There are no jobs to email.", message());
        // With no jobs, no chooser is started.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }
}
