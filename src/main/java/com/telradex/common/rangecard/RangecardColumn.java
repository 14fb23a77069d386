package com.telradex.common.rangecard;

/**
 * One rangecard column: its header name, the field it reads by reflection and the FieldFormatter
 * type used to format and label it (26 is a plain string field).
 */
public class RangecardColumn {
    public String name;
    public String fieldName;
    public int fieldType;

    public RangecardColumn(String name, String fieldName, int fieldType) {
        this.name = name;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }
}
