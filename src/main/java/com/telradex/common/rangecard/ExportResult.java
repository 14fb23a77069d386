package com.telradex.common.rangecard;

/**
 * Type of the exporters' optional result handler.
 */
public interface ExportResult {
}
