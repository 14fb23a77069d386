/*
 * Lays out a rangecard in layout units sized for a 1200 px wide image, then shares it as a PNG or
 * a PDF. drawHeader draws the title, the optional profile name, the optional wind line and a
 * three-column parameter grid, and returns the y below them. drawTable draws a dark column-header
 * band and then a slice of solution rows. GeneratePNG sizes one bitmap from headerHeight, while
 * GeneratePDF scales each page canvas down to letter points and splits the rows across pages. The
 * drawing steps restyle one shared Paint through setText, and fit measures with whatever that
 * paint holds at the time.
 */
package com.tellelio.appliedballistics.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.CSVExport;
import com.telradex.common.rangecard.RangecardColumn;
import com.telradex.common.rangecard.RangecardExport;
import com.telradex.common.rangecard.RangecardParameter;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Draws a rangecard (title, parameter grid and table) and shares it as a PNG image or a PDF
 * document. Layout sizes are given for a 1200 px wide image and scaled to the PDF page.
 */
public class GraphicExport {
    private static final int IMAGE_WIDTH = 1200;
    private static final int PDF_PAGE_WIDTH = 612;   // US letter, in points
    private static final int PDF_PAGE_HEIGHT = 792;
    private static final int PARAMETERS_PER_ROW = 3;

    private static final float MARGIN = 40f;
    private static final float TITLE_SIZE = 40f;
    private static final float SUBTITLE_SIZE = 26f;
    private static final float LABEL_SIZE = 20f;
    private static final float VALUE_SIZE = 26f;
    private static final float CELL_SIZE = 22f;
    private static final float ROW_HEIGHT = 40f;
    /**
     * Holds a label line and a value line: LABEL_SIZE + VALUE_SIZE + 6 = 52 of its 64 units.
     */
    private static final float PARAMETER_ROW_HEIGHT = 64f;

    private final Context context;
    private final RangecardExport rangecard;
    /**
     * When set, the wind speeds of the export's environment are drawn under the title.
     */
    public boolean drawWindspeedHeader = true;

    /**
     * Every drawing step changes this paint's style, size, colour or typeface, and that state
     * carries over until the next setText or setStyle call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicExport(Context context, RangecardExport rangecard) {
        this.context = context;
        this.rangecard = rangecard;
    }

    /**
     * Draws the whole card on one image and hands it to the share / download flow.
     */
    public void GeneratePNG() {
        int rows = rangecard.solutionList.size();
        // The header, one row per solution plus the column-header row, and a bottom margin. For
        // example, with no profile, no environment, 4 parameters and 10 solutions: 96 + 2*64 + 16
        // = 240, plus 40*11 = 440, plus 40 gives 720.
        int height = (int) Math.ceil(headerHeight() + ROW_HEIGHT * (rows + 1) + MARGIN);

        Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB bitmap is transparent, so it is filled white before any text is drawn.
        canvas.drawColor(Color.WHITE);

        float y = drawHeader(canvas, IMAGE_WIDTH);
        drawTable(canvas, IMAGE_WIDTH, y, 0, rows);

        Dialogs.downloadOrShareBitmap(context, bitmap, rangecard.title, true);
    }

    /**
     * Writes the card as a PDF into the export folder and shares it. The header is on the first
     * page; table rows continue on further pages, each repeating the column headers.
     */
    public void GeneratePDF() {
        // 612 / 1200 = 0.51, so a 792 pt page holds 792 / 0.51 = 1552 layout units after
        // truncation.
        float scale = (float) PDF_PAGE_WIDTH / IMAGE_WIDTH;
        int pageHeight = (int) (PDF_PAGE_HEIGHT / scale);   // page height in layout units
        int rows = rangecard.solutionList.size();

        PdfDocument document = new PdfDocument();
        int row = 0;
        int pageNumber = 1;
        // A do-while always makes at least one page, so the header is written even when there are
        // no solutions.
        do {
            PdfDocument.Page page = document.startPage(
                    new PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, pageNumber).create());
            Canvas canvas = page.getCanvas();
            canvas.scale(scale, scale);

            float y = pageNumber == 1 ? drawHeader(canvas, IMAGE_WIDTH) : MARGIN;
            // One row is the column header line
            int fit = Math.max(1, (int) ((pageHeight - y - MARGIN) / ROW_HEIGHT) - 1);
            int end = Math.min(rows, row + fit);
            drawTable(canvas, IMAGE_WIDTH, y, row, end);
            row = end;

            document.finishPage(page);
            pageNumber++;
        } while (row < rows);

        File exportDir = CSVExport.commonDocumentDirPath(context, "abquantum");
        // The name carries Unix seconds from currentTimeMillis / 1000.
        File file = new File(exportDir, "ab_quantum_export_" + (System.currentTimeMillis() / 1000) + ".pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } catch (IOException e) {
            Toast.makeText(context, "The PDF could not be written.", Toast.LENGTH_SHORT).show();
            // A failed write skips sharing, and finally still closes the document.
            return;
        } finally {
            document.close();
        }

        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the export folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent pdfIntent = new Intent(Intent.ACTION_SEND);
        pdfIntent.setDataAndType(uri, "application/pdf");
        pdfIntent.putExtra(Intent.EXTRA_STREAM, uri);
        pdfIntent.putExtra(Intent.EXTRA_SUBJECT, rangecard.title);
        // Lets the chosen app read the content URI without storage permission of its own.
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(pdfIntent, rangecard.title));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application has been found to open PDF files.", Toast.LENGTH_SHORT).show();
        }
    }

    private float headerHeight() {
        // Mirrors the y steps in drawHeader; if either changes alone, the PNG bitmap will be cut
        // off or left with empty space at the bottom.
        float height = MARGIN + TITLE_SIZE + 16f;
        if (hasProfileName()) height += SUBTITLE_SIZE + 12f;
        if (drawWindspeedHeader && rangecard.environment != null) height += SUBTITLE_SIZE + 12f;
        // Ceiling division: 4 parameters give (4 + 2) / 3 = 2 grid rows; none gives 0, and the 16
        // gap is still added.
        int parameterRows = (rangecard.parameters.size() + PARAMETERS_PER_ROW - 1) / PARAMETERS_PER_ROW;
        height += parameterRows * PARAMETER_ROW_HEIGHT + 16f;
        return height;
    }

    private boolean hasProfileName() {
        return rangecard.profile != null && rangecard.profile.pro != null && !rangecard.profile.pro.isEmpty();
    }

    /**
     * Title, profile name, optional wind line and the parameter grid. Returns the y below them.
     */
    private float drawHeader(Canvas canvas, int width) {
        // drawText places text on its baseline, so y moves down by a line's size before that line
        // is drawn.
        float y = MARGIN + TITLE_SIZE;

        setText(TITLE_SIZE, Color.BLACK, true);
        canvas.drawText(rangecard.title, MARGIN, y, paint);
        y += 16f;

        if (hasProfileName()) {
            y += SUBTITLE_SIZE;
            setText(SUBTITLE_SIZE, Color.DKGRAY, false);
            canvas.drawText(rangecard.profile.pro, MARGIN, y, paint);
            y += 12f;
        }

        if (drawWindspeedHeader && rangecard.environment != null) {
            y += SUBTITLE_SIZE;
            setText(SUBTITLE_SIZE, Color.DKGRAY, false);
            // The wind values and their unit text both use field type 6; an empty unit adds no
            // suffix.
            String units = unit(6);
            String wind = "Wind: " + FieldFormatter.Format(rangecard.environment.windspeed, 6)
                    + " / " + FieldFormatter.Format(rangecard.environment.windspeed2, 6)
                    + (units.isEmpty() ? "" : " " + units);
            canvas.drawText(wind, MARGIN, y, paint);
            y += 12f;
        }

        float cellWidth = (width - 2 * MARGIN) / PARAMETERS_PER_ROW;
        List<RangecardParameter> parameters = rangecard.parameters;
        for (int i = 0; i < parameters.size(); i++) {
            RangecardParameter parameter = parameters.get(i);
            // Parameter i goes in column i % 3 and grid row i / 3, so i = 4 lands in the middle
            // cell of the second row.
            float x = MARGIN + (i % PARAMETERS_PER_ROW) * cellWidth;
            float top = y + (i / PARAMETERS_PER_ROW) * PARAMETER_ROW_HEIGHT;

            String label = parameter.Name;
            if (parameter.Unit != null && !parameter.Unit.isEmpty()) {
                label += " [" + (rangecard.capitalizeUnits ? parameter.Unit.toUpperCase() : parameter.Unit) + "]";
            }
            setText(LABEL_SIZE, Color.GRAY, false);
            canvas.drawText(fit(label, cellWidth - 8f), x, top + LABEL_SIZE, paint);
            setText(VALUE_SIZE, Color.BLACK, true);
            // The value baseline sits VALUE_SIZE + 6 below the label baseline, inside
            // PARAMETER_ROW_HEIGHT.
            canvas.drawText(fit(parameter.Value, cellWidth - 8f), x, top + LABEL_SIZE + VALUE_SIZE + 6f, paint);
        }
        int parameterRows = (parameters.size() + PARAMETERS_PER_ROW - 1) / PARAMETERS_PER_ROW;
        y += parameterRows * PARAMETER_ROW_HEIGHT + 16f;

        return y;
    }

    /**
     * Column header line at y, then solutions from (inclusive) to to (exclusive), shaded on
     * alternate rows.
     */
    private void drawTable(Canvas canvas, int width, float y, int from, int to) {
        List<RangecardColumn> columns = rangecard.columns;
        // With no columns, colWidth would divide by zero, so neither the header band nor any rows
        // are drawn.
        if (columns.isEmpty()) {
            return;
        }
        float colWidth = (width - 2 * MARGIN) / columns.size();
        // (40 + 22) / 2 - 4 = 27, a baseline that sets 22-unit text about midway in a 40-unit row.
        float textOffset = (ROW_HEIGHT + CELL_SIZE) / 2f - 4f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(48, 48, 48));
        canvas.drawRect(MARGIN, y, width - MARGIN, y + ROW_HEIGHT, paint);
        setText(CELL_SIZE, Color.WHITE, true);
        for (int c = 0; c < columns.size(); c++) {
            RangecardColumn col = columns.get(c);
            String units = unit(col.fieldType);
            String header = units.isEmpty() ? col.name : col.name + " [" + units + "]";
            canvas.drawText(fit(header, colWidth - 8f), MARGIN + c * colWidth + 4f, y + textOffset, paint);
        }
        y += ROW_HEIGHT;

        for (int r = from; r < to; r++) {
            Solution solution = rangecard.solutionList.get(r);
            // Counted from `from`, so the first data row on each PDF page is unshaded whatever its
            // index.
            if ((r - from) % 2 == 1) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(235, 235, 235));
                canvas.drawRect(MARGIN, y, width - MARGIN, y + ROW_HEIGHT, paint);
            }
            // Reset on every row because the shading rectangle left the paint light grey.
            setText(CELL_SIZE, Color.BLACK, false);
            for (int c = 0; c < columns.size(); c++) {
                String value = rangecard.getField(solution, columns.get(c));
                canvas.drawText(fit(value, colWidth - 8f), MARGIN + c * colWidth + 4f, y + textOffset, paint);
            }
            y += ROW_HEIGHT;
        }
    }

    private String unit(int fieldType) {
        String units = FieldFormatter.FormatUnits(fieldType);
        // A null unit becomes the empty string, and callers then leave out the bracketed suffix.
        if (units == null) return "";
        return rangecard.capitalizeUnits ? units.toUpperCase() : units;
    }

    private void setText(float size, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Cuts text that is wider than maxWidth with the current paint, ending it with "…".
     */
    private String fit(String text, float maxWidth) {
        if (text == null) return "";
        if (paint.measureText(text) <= maxWidth) return text;
        // breakText counts the characters that fit once the ellipsis's own width is set aside, so
        // the cut text plus the ellipsis fits in maxWidth.
        int count = paint.breakText(text, true, maxWidth - paint.measureText("…"), null);
        return text.substring(0, Math.max(0, count)) + "…";
    }
}
