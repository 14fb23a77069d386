package com.telradex.common.model;

/**
 * One failed check in a ValidationSummary. ERROR_KEY is Profile.ERROR_OUTOFRANGE or
 * Profile.ERROR_INVALID; minValue and maxValue give the allowed range for out-of-range errors, and
 * fieldType is the FieldGrabber field code the range is expressed in.
 */
public class ValidationError {
    public String ERROR_KEY;
    public String UserFriendlyField;
    public double minValue;
    public double maxValue;
    public int fieldType;

    public ValidationError(String errorKey, String userFriendlyField, double minValue, double maxValue, int fieldType) {
        this.ERROR_KEY = errorKey;
        this.UserFriendlyField = userFriendlyField;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.fieldType = fieldType;
    }
}
