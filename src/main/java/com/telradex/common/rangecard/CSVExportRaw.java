/*
 * Writes CSV text prepared by the caller, unchanged and encoded as ISO-8859-1, to a newly created
 * file in an export folder, then offers the file to other apps through a share intent. generateCSV
 * runs the whole sequence, using commonDocumentDirPath for the folder and viewCSV for sharing; no
 * CSV is built here.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CSVExportRaw {
    public Context context;
    public ExportResult handler = null;
    public CSVExportRaw(Context context){
        this.context = context;
    }

    public void generateCSV(String authority, String csvData) {
        // Data is prepared by the caller and written as is
        try {
            Environment.getExternalStorageDirectory().toString();

            File exportDir = commonDocumentDirPath(context, "abquantum");
            // commonDocumentDirPath returns null when the folder is missing and cannot be created;
            // the user gets a toast and no file is written.
            if (exportDir == null) {
                Toast.makeText(context.getApplicationContext(), "The export folder could not be created.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            // Whole seconds name the file. An export in the same second gets a numbered suffix,
            // so each export writes to a new file.
            long ts = System.currentTimeMillis() / 1000;

            File file = new File(exportDir, "ab_quantum_export_" + ts + ".csv");

            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(exportDir, "ab_quantum_export_" + ts + "_" + n + ".csv");
            }

            // Characters outside ISO-8859-1, such as many non-Latin letters, are written as the
            // encoder's replacement character.
            OutputStreamWriter csvWrite = new OutputStreamWriter(
                    new FileOutputStream(file, true), "ISO-8859-1");

            try {
                csvWrite.write(csvData);
            } finally {
                // close flushes the buffered text, and it must happen before viewCSV so the
                // receiving app reads the complete file.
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
        // From Android 11 (API R) the folder sits in the shared public Documents directory; on
        // older versions it is under the app's own external files directory.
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
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for that provider authority.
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
}
