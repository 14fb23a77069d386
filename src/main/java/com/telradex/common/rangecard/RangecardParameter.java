package com.telradex.common.rangecard;

/**
 * One already formatted value shown above the rangecard table, with its unit label.
 */
public class RangecardParameter {
    public String Name;
    public String Value;
    public String Unit;

    public RangecardParameter(String name, String value, String unit) {
        this.Name = name;
        this.Value = value;
        this.Unit = unit;
    }
}
