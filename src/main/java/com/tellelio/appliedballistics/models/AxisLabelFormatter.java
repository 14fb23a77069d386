/*
 * Chart axis formatter that renders each value with FieldFormatter's units for one fixed field
 * type, in upper case.
 */
package com.tellelio.appliedballistics.models;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.telradex.common.Log;
import com.telradex.common.units.FieldFormatter;

import java.util.Locale;

public class AxisLabelFormatter extends ValueFormatter {
    private final int fieldType;

    public AxisLabelFormatter(int fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public String getFormattedValue(float value) {
        String ret = FieldFormatter.FormatWithUnits(value, fieldType).toUpperCase();
        if(fieldType == 33) Log.d("AxisFormat", String.format(Locale.US, "%.2f", value));
        // For field types 14, 20, 22 and 33 a minus sign is prepended to negative values; type 33
        // also logs each value to two decimals, e.g. -1.234 as -1.23.
        if((fieldType == 14 || fieldType == 20 || fieldType == 22 || fieldType == 33) && value < 0) ret = "-" + ret;
        return ret;
    }
}
