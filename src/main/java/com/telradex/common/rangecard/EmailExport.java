/*
 * Builds one plain text message from a RangecardExport and hands it to a mail app. generate joins
 * the title, the parameter block and the column table, and sendEmail puts that text in a mailto
 * intent with the address and subject. The parameter block wraps at the static parametersPerRow,
 * and the table pads each column to its widest cell so the columns line up in a fixed-width font.
 */
package com.telradex.common.rangecard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.telradex.common.model.LocaleBaseActivity;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a rangecard as a plain text e-mail to one address through the user's mail app: the
 * parameter block, parametersPerRow per line, then a table padded into columns.
 */
public class EmailExport {
    /**
     * Static, so changing it changes the wrapping of every EmailExport in the process.
     */
    public static int parametersPerRow = 4;

    public String email;
    public String title;
    public RangecardExport exportSettings;

    public EmailExport(String email, String title, RangecardExport exportSettings) {
        this.email = email;
        this.title = title;
        this.exportSettings = exportSettings;
    }

    /**
     * Opens a new message addressed to email with the rangecard as its body. The application
     * context starts the mail app, so it opens in a new task.
     */
    public void sendEmail() {
        Context context = LocaleBaseActivity.rootApplication;

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the address goes
        // in EXTRA_EMAIL rather than the URI.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, generate());
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application has been found to send e-mail.", Toast.LENGTH_SHORT).show();
        }
    }

    public String generate() {
        // With no parameters, the title is still followed by a blank line, and then by one more
        // newline before the table.
        return title + "\n\n" + generateParameters() + "\n" + generateRangecard();
    }

    /**
     * "Name [Unit]: Value" entries, parametersPerRow to a line. An empty list gives "".
     */
    private String generateParameters() {
        StringBuilder text = new StringBuilder();
        int step = 0;
        for (RangecardParameter parameter : exportSettings.parameters) {
            // The step counter is reset before the separator is written, so the first entry on a
            // new line gets no leading spaces. For example, with 4 per row and 5 parameters, the
            // first line holds 4 entries and the second holds 1.
            if (step >= parametersPerRow) {
                text.append("\n");
                step = 0;
            }
            if (step != 0) {
                text.append("    ");
            }
            text.append(parameter.Name);
            // A null or empty unit leaves out the brackets, giving "Name: Value".
            if (parameter.Unit != null && !parameter.Unit.isEmpty()) {
                String unit = exportSettings.capitalizeUnits ? parameter.Unit.toUpperCase() : parameter.Unit;
                text.append(" [").append(unit).append("]");
            }
            text.append(": ").append(parameter.Value);
            step++;
        }
        // Ends the last, partly filled line; with no parameters, step stays 0 and nothing is
        // added.
        if (step != 0) {
            text.append("\n");
        }
        return text.toString();
    }

    /**
     * Header row then one row per solution, each cell padded to its column's widest text.
     */
    private String generateRangecard() {
        List<RangecardColumn> columns = exportSettings.columns;
        // With no columns there is nothing to lay out, so even the header is omitted, whatever
        // solutions there are.
        if (columns.isEmpty()) {
            return "";
        }

        List<String[]> rows = new ArrayList<>();
        String[] header = new String[columns.size()];
        for (int c = 0; c < columns.size(); c++) {
            RangecardColumn col = columns.get(c);
            // The header label comes from the field type and the stored unit preferences, so it
            // matches the units that getField formats the cells in.
            String unit = FieldFormatter.FormatUnits(col.fieldType);
            if (exportSettings.capitalizeUnits && unit != null) {
                unit = unit.toUpperCase();
            }
            header[c] = (unit != null && !unit.isEmpty()) ? col.name + " [" + unit + "]" : col.name;
        }
        rows.add(header);

        for (Solution solution : exportSettings.solutionList) {
            String[] row = new String[columns.size()];
            for (int c = 0; c < columns.size(); c++) {
                row[c] = exportSettings.getField(solution, columns.get(c));
            }
            rows.add(row);
        }

        int[] widths = new int[columns.size()];
        for (String[] row : rows) {
            for (int c = 0; c < row.length; c++) {
                // The header row is measured too, so a long header widens its column. For example,
                // "Range [yd]" makes that column 10 wide, and a cell "100" gets 7 spaces of
                // padding.
                widths[c] = Math.max(widths[c], row[c].length());
            }
        }

        StringBuilder text = new StringBuilder();
        for (String[] row : rows) {
            for (int c = 0; c < row.length; c++) {
                if (c != 0) {
                    text.append("  ");
                }
                text.append(row[c]);
                // The last column is not padded, so lines carry no trailing spaces.
                for (int pad = row[c].length(); pad < widths[c] && c < row.length - 1; pad++) {
                    text.append(' ');
                }
            }
            text.append("\n");
        }
        return text.toString();
    }
}
