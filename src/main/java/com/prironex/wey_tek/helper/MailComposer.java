/*
 * Builds comma-separated text of project records for an email, plus an email signature, from
 * Android string resources. The list form of getCsv writes the header from column_Title_AllJobMail
 * and then one row per project from data_Value_ForAllJobMail. The single-project getCsv repeats
 * the same header and row logic inline, so a column change has to be made in both places. Amounts
 * are formatted through WeyTekFormula according to each project's unit.
 */
package com.prironex.wey_tek.helper;

import android.content.Context;
import android.content.res.Resources;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.Scale;
import com.prironex.wey_tek.model.Project;

import java.util.List;

public class MailComposer {

    /**
     * Get the projects info as comma separated value
     *
     * @param context:  caller Context
     * @param projects: list of Projects
     */
    public static String getCsv(Context context, List<Project> projects) {

        StringBuilder sb = new StringBuilder();
        sb.append(column_Title_AllJobMail(context));
        sb.append("\n");
        // wroteRow puts the separator only between rows, so an empty list yields just the header
        // and a newline.
        boolean wroteRow=false;

        for (Project project : projects) {
            if(wroteRow)
            {
               // Ends the previous row, then four commas give an empty row of five fields, matching
               // the five header columns.
               sb.append("\n,,,,\n");
            }

            wroteRow=true;
            sb.append(data_Value_ForAllJobMail(project));
        }
        return sb.toString();
    }

    /**
     * Gives the five column titles in the order that data_Value_ForAllJobMail writes its fields,
     * with no trailing newline.
     */
    public static String column_Title_AllJobMail(Context context) {
        StringBuilder sb = new StringBuilder();
        Resources rs = context.getResources();
        sb.append(rs.getString(R.string.wt_projectNameLabel)).append(",")
                .append(rs.getString(R.string.wt_projectDateLabel)).append(",")
                .append(rs.getString(R.string.wt_projectAmountLabel)).append(",")
                .append(rs.getString(R.string.wt_projectJobDuration)).append(",")
                .append(rs.getString(R.string.wt_projectJobNotes));
        return sb.toString();
    }

    /**
     * Writes name, date, amount with unit, duration and notes; null notes leave the last field
     * empty. A unit not listed in the switch leaves the amount field empty instead of throwing.
     */
    public static String data_Value_ForAllJobMail(Project project) {
        StringBuilder sb = new StringBuilder();
        sb.append(project.getName())
                .append(",")
                .append(WeyTekFormula.formatDate(project.getAmountTransferredTime()))
                .append(",");

        switch (project.getAmountTransferredUnit()) {
            // The whole-pounds part and the fractional digits times 100 (shown as ounces) come
            // from one value, so 10.08 gives "10 lb   8.00   oz". The negative flag is passed
            // separately so that -0.5 still prints "-0" for pounds.
            case Scale.UNIT_POUNDS_AND_OUNCES:
                // lb+oz
                sb.append(WeyTekFormula.formatInt((int) project.getAmountTransferred(), project.getAmountTransferred() < 0))
                        .append(" ")
                        .append(WeyTekFormula.getAbbreviation(Scale.UNIT_POUNDS))
                        .append("   ")
                        .append(WeyTekFormula.format(Math.abs((project.getAmountTransferred() % 1) * 100), 2, 2))
                        .append("   ")
                        .append(WeyTekFormula.getAbbreviation(Scale.UNIT_OUNCES));
                break;
            case Scale.UNIT_POUNDS:
                // lb
                sb.append(WeyTekFormula.format(project.getAmountTransferred(), 2, 2))
                        .append("   ")
                        .append(WeyTekFormula.getAbbreviation(project.getAmountTransferredUnit()));
                break;
            case Scale.UNIT_OUNCES:
                // oz
                sb.append(WeyTekFormula.format(project.getAmountTransferred(), 2, 2))
                        .append("   ")
                        .append(WeyTekFormula.getAbbreviation(project.getAmountTransferredUnit()));
                break;
            case Scale.UNIT_KILOGRAMS:
                // kg
                sb.append(WeyTekFormula.format(project.getAmountTransferred(), 2, 2))
                        .append("   ").
                        append(WeyTekFormula.getAbbreviation(project.getAmountTransferredUnit()));
                break;
        }

        sb.append(",")
                .append(project.getTimeDuration())
                .append(",");
        if (project.getNotes() != null) {
            sb.append(project.getNotes());
        }

        return sb.toString();
    }

    /**
     * Get the project info as comma separated value
     *
     * @param context: caller Context
     * @param project: the Project
     */
    public static String getCsv(Context context, Project project) {
        // Produces one header line and one data row, matching what the list form would give for a
        // one-element list.
        StringBuilder sb = new StringBuilder();

        // column headers:
        Resources rs = context.getResources();
        // Same five titles in the same order as column_Title_AllJobMail.
        sb.append(rs.getString(R.string.wt_projectNameLabel)).append(",")
                .append(rs.getString(R.string.wt_projectDateLabel)).append(",")
                .append(rs.getString(R.string.wt_projectAmountLabel)).append(",")
                .append(rs.getString(R.string.wt_projectJobDuration)).append(",")
                .append(rs.getString(R.string.wt_projectJobNotes));

        sb.append("\n");

        sb.append(project.getName())
                .append(",")
                .append(WeyTekFormula.formatDate(project.getAmountTransferredTime()))
                .append(",");

        // Uses the same unit cases and spacing as data_Value_ForAllJobMail; keep the two switches
        // in step.
        switch (project.getAmountTransferredUnit()) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                // lb+oz
                sb.append(WeyTekFormula.formatInt((int) project.getAmountTransferred(), project.getAmountTransferred() < 0))
                        .append(" ")
                        .append(WeyTekFormula.getAbbreviation(Scale.UNIT_POUNDS))
                        .append("   ")
                        .append(WeyTekFormula.format(Math.abs((project.getAmountTransferred() % 1) * 100), 2, 2))
                        .append("   ")
                        .append(WeyTekFormula.getAbbreviation(Scale.UNIT_OUNCES));
                break;
            case Scale.UNIT_POUNDS:
                // lb
                sb.append(WeyTekFormula.format(project.getAmountTransferred(), 2, 2))
                        .append("   ")
                        .append(WeyTekFormula.getAbbreviation(project.getAmountTransferredUnit()));
                break;
            case Scale.UNIT_OUNCES:
                // oz
                sb.append(WeyTekFormula.format(project.getAmountTransferred(), 2, 2))
                        .append("   ")
                        .append(WeyTekFormula.getAbbreviation(project.getAmountTransferredUnit()));
                break;
            case Scale.UNIT_KILOGRAMS:
                // kg
                sb.append(WeyTekFormula.format(project.getAmountTransferred(), 2, 2))
                        .append("   ").
                        append(WeyTekFormula.getAbbreviation(project.getAmountTransferredUnit()));
                break;
        }

        sb.append(",")
                .append(project.getTimeDuration())
                .append(",");
        if (project.getNotes() != null) {
            sb.append(project.getNotes());
        }

        return sb.toString();
    }

    /**
     * Get the signature for an email
     *
     * @param context: caller Context
     */
    public static String getEmailSignature(Context context) {
        // Joins the application name, an about line and an email line with newlines, with no
        // trailing newline.
        StringBuilder sb = new StringBuilder();
        Resources rs = context.getResources();
        sb.append(rs.getString(R.string.wt_application)).append("\n")
                .append(rs.getString(R.string.wt_aboutPrironex)).append("\n")
                .append(rs.getString(R.string.wt_aboutPrironexEmail));
        return sb.toString();
    }

}
