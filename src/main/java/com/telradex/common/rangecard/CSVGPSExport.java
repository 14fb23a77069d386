/*
 * Turns a list of GPS targets into CSV text, writes it as UTF-8 to a newly created file in an
 * export folder and offers it to other apps through a share intent. generateCSV builds the text
 * with generate, strips every degree sign from it, writes it and only then calls viewCSV. generate
 * joins the title, the name/value block from generateParameters and the table from
 * generateRangecard. getField supplies each cell by reflection, reading either a GPSTarget field
 * or a field of the target's Solution.
 */
package com.telradex.common.rangecard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public class CSVGPSExport {
    public GPSTargetExport exportSettings;
    public Context context;
    public ExportResult handler = null;
    /**
     * Separate from CSVExport.parametersPerRow; static, so it applies to all instances of this
     * class.
     */
    public static int parametersPerRow = 4;

    public CSVGPSExport(Context context, GPSTargetExport exportSettings){
        this.context = context;
        this.exportSettings = exportSettings;
    }

    public void generateCSV(String authority) {
        try {
            Environment.getExternalStorageDirectory().toString();

            File exportDir = commonDocumentDirPath(context, "abquantum");
            if (exportDir == null) {
                Toast.makeText(context.getApplicationContext(), "The export folder could not be created.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            // Whole seconds name the file. An export in the same second gets a numbered suffix,
            // so the append-mode stream always starts on a new, empty file.
            long ts = System.currentTimeMillis() / 1000;

            File file = new File(exportDir, "ab_quantum_export_" + ts + ".csv");

            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(exportDir, "ab_quantum_export_" + ts + "_" + n + ".csv");
            }

            // UTF-8 can encode any character, unlike the single-byte charsets of the other
            // exporters.
            OutputStreamWriter csvWrite = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);

            try {
                String csvData = generate();

                // Every degree sign in the title, parameters and cells is deleted after
                // generation, so text such as 12° is written as 12.
                csvData = csvData.replace("°", "");

                csvWrite.write(csvData);
            } finally {
                csvWrite.close();
            }
            viewCSV(file, authority);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static File commonDocumentDirPath(Context context, String subfolder) {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + subfolder);
        } else {
            dir = new File(context.getExternalFilesDir(null) + "/" + subfolder);
        }
        // Make sure the path directory exists.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    private void viewCSV(File file, String authority){
        Uri path = FileProvider.getUriForFile(context, authority, file);
        Intent csvIntent = new Intent(Intent.ACTION_SEND);
        csvIntent.setDataAndType(path, "text/csv");
        csvIntent.putExtra(Intent.EXTRA_STREAM, path);
        csvIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        csvIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(csvIntent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "No application has been found to open CSV files.", Toast.LENGTH_SHORT).show();
        }
    }

    public String generate() {
        String csvData = exportSettings.title + "\n";

        csvData += generateParameters();
        csvData += generateRangecard();

        return csvData;
    }

    private String generateParameters() {
        String parametersTitle = "";

        if(exportSettings.parameters.size() > 0) {
            int parameterStep = 0;

            for (RangecardParameter parameter : exportSettings.parameters) {
                if (parameterStep >= parametersPerRow) {
                    parameterStep = 0;
                    parametersTitle += "\n";
                }

                if(parameterStep != 0){
                    parametersTitle += ",";
                }

                parametersTitle += parameter.Name;

                if(parameter.Unit != null && !parameter.Unit.isEmpty()) {
                    if(exportSettings.capitalizeUnits) {
                        parameter.Unit = parameter.Unit.toUpperCase();
                    }

                    // A unit of only ° gets no brackets; the later removal of degree signs would
                    // otherwise leave an empty [] in the header.
                    if(!parameter.Unit.equals("°")) {
                        parametersTitle += " [" + parameter.Unit + "]";
                    }
                }

                // Names and values are joined without quoting, so a comma inside one of them
                // starts a new cell when the file is read.
                parametersTitle += "," + parameter.Value;

                parameterStep++;
            }
        }

        parametersTitle += "\n";

        return parametersTitle;
    }

    private String generateRangecard() {
        String rangecard = "";
        int colCount = exportSettings.columns.size();
        int colCounter = 0;
        // With no columns the result is empty, and no target rows are written even if solutionList
        // has entries.
        if(colCount > 0) {
            // Generate headers
            for (RangecardColumn col : exportSettings.columns) {
                if (colCounter != 0) {
                    rangecard += ",";
                }

                String unit = FieldFormatter.FormatUnits(col.fieldType);
                if(exportSettings.capitalizeUnits) {
                    unit = unit.toUpperCase();
                }
                rangecard += col.name;

                if(unit != null && !unit.isEmpty() && !unit.equals("°")) {
                    rangecard += " [" + unit + "]";
                }

                colCounter++;
            }

            // Generate data
            for (GPSTarget solution : exportSettings.solutionList) {
                // Each target row begins with its own newline, so the header line is closed by the
                // first row and the text ends without a trailing newline.
                rangecard += "\n";
                colCounter = 0;

                for (RangecardColumn col : exportSettings.columns) {
                    if (colCounter != 0) {
                        rangecard += ",";
                    }

                    rangecard += getField(solution, col);

                    colCounter++;
                }
            }
        }
        return rangecard;
    }

    /**
     * Returns one cell's text. Field type 26 returns the field's own String value; every other
     * type reads the field as a double and formats it with FieldFormatter.Format for that type.
     * Any name that resolves to nothing ends as an empty string.
     */
    public String getField(GPSTarget gpstarget, RangecardColumn col){
        // Field names of the form "solution.x" refer to the target's solution
        String[] parts = col.fieldName.split("\\.");
        try {
            // A name without a dot, including an empty one, is looked up on GPSTarget; an empty or
            // unknown name throws NoSuchFieldException and so gives an empty cell.
            if(parts.length == 1) {
                Field field = GPSTarget.class.getDeclaredField(col.fieldName);

                // 26: string field
                if (col.fieldType == 26) {
                    return (String) field.get(gpstarget);
                } else {
                    return FieldFormatter.Format(field.getDouble(gpstarget), col.fieldType);
                }
            }
            else if(parts.length > 1){
                if(parts[0].equals("solution")) {
                    // Only the text right after the first dot is used, so solution.a.b reads field
                    // a.
                    Field field = Solution.class.getDeclaredField(parts[1]);

                    if (col.fieldType == 26) {
                        return (String) field.get(gpstarget.solution);
                    } else {
                        return FieldFormatter.Format(field.getDouble(gpstarget.solution), col.fieldType);
                    }
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A missing or inaccessible field yields an empty cell, keeping later cells under
            // their headers since the comma is written by the caller.
            return "";
        }

        // Reached for a prefix other than solution, such as target.x, or for a name like "." that
        // splits into no parts.
        return "";
    }
}
