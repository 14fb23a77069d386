/*
 * Turns the range card in exportSettings into CSV text, writes it to a newly created file in an
 * export folder and offers that file to other apps through a share intent. generateCSV runs the
 * steps in order. commonDocumentDirPath picks the folder, then a fresh file is created and filled
 * with the result of generate, and only after the writer is closed does viewCSV share it. generate
 * joins the title line, the name/value block from generateParameters and the table from
 * generateRangecard, whose cells are read from Solution fields by reflection.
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

import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public class CSVExport {
    public RangecardExport exportSettings;
    public Context context;
    public ExportResult handler = null;
    /**
     * Static, so one setting applies to every instance; it is the number of name/value pairs
     * generateParameters puts on one row, giving twice as many cells per row.
     */
    public static int parametersPerRow = 4;
    private PreferencesManager prefs;

    public CSVExport(Context context, RangecardExport exportSettings, PreferencesManager prefs){
        this.context = context;
        this.exportSettings = exportSettings;
        this.prefs = prefs;
    }

    /**
     * authority must be the FileProvider authority that viewCSV passes to getUriForFile. I/O
     * failures are rethrown unchecked, so the share intent goes out only after the file is fully
     * written.
     */
    public void generateCSV(String authority) {
        try {
            Environment.getExternalStorageDirectory().toString();

            File exportDir = commonDocumentDirPath(context, "abquantum");

            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            // Whole seconds name the file. An export in the same second gets a numbered suffix,
            // so each export writes to a new file.
            long ts = System.currentTimeMillis() / 1000;

            File file = new File(exportDir, "ab_quantum_export_" + ts + ".csv");

            // createNewFile creates the file atomically and returns false when the name is taken;
            // with seconds value T the tries run ab_quantum_export_T.csv, then
            // ab_quantum_export_T_1.csv, ab_quantum_export_T_2.csv and so on.
            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(exportDir, "ab_quantum_export_" + ts + "_" + n + ".csv");
            }

            // The file is new and empty, so append mode writes from its start; characters outside
            // windows-1252 are swapped for the writer's replacement character instead of failing.
            OutputStreamWriter csvWrite = new OutputStreamWriter(
                    new FileOutputStream(file, true), "windows-1252");

            try {
                csvWrite.write(generate());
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
        // setFlags overwrites all flags set so far, so the read grant must be added after it;
        // without that grant the receiving app cannot open the content URI.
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

    /**
     * Example with parametersPerRow 4 and parameters A to E valued 1 to 5, no units: the rows are
     * A,1,B,2,C,3,D,4 and E,5, followed by a newline. An empty list yields just that newline,
     * leaving a blank line under the title.
     */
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
                        // The uppercased unit is stored back on the parameter, so exportSettings
                        // keeps it after the export.
                        parameter.Unit = parameter.Unit.toUpperCase();
                    }

                    parametersTitle += " [" + parameter.Unit + "]";
                }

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

                if(unit != null && !unit.isEmpty()) {
                    rangecard += " [" + unit + "]";
                }

                colCounter++;
            }

            // Generate data
            for (Solution solution : exportSettings.solutionList) {
                rangecard += "\n";
                colCounter = 0;

                for (RangecardColumn col : exportSettings.columns) {
                    try {
                        if (colCounter != 0) {
                            rangecard += ",";
                        }

                        Field field = Solution.class.getDeclaredField(col.fieldName);

                        // 26: string field, 14/15: hold fields formatted with hold preferences
                        if (col.fieldType == 26) {
                            rangecard += field.get(solution);
                        } else if (col.fieldType == 14 || col.fieldType == 15) {
                            boolean clock = Preferences.hold_type_table == 2;
                            // clock follows the shared static Preferences.hold_type_table; precise
                            // reads the stored KEY_HOLD_PRECISE setting, which counts as true when
                            // it was never set. Only these columns also pass solution.range to the
                            // formatter.
                            boolean precise = prefs.getPreferences().preferences().getBoolean("KEY_HOLD_PRECISE", true);
                            rangecard += FieldFormatter.Format(field.getDouble(solution), col.fieldType, null, -1, clock, precise, solution.range);
                        } else {
                            rangecard += FieldFormatter.Format(field.getDouble(solution), col.fieldType);
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        // A field that is missing or not accessible gives an empty cell; its comma
                        // is already written, so later cells stay under their headers.
                        rangecard += "";
                    }

                    colCounter++;
                }
            }
        }
        return rangecard;
    }
}
