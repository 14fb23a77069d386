/*
 * Keeps log lines in an in-memory list instead of writing them anywhere else. Every level method
 * goes through capture, which stamps the line with the date, tag and a one-letter level and then
 * caps the list size.
 */
package com.telradex.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Log {
    private static final boolean LOG = false;
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    private static final int MAX_LOGS = 25000;
    /**
     * Not final, because rotation replaces the list; a list returned earlier by getCaptureLog
     * stops receiving new lines after a rotation.
     */
    private static List<String> captureLog = new ArrayList<>();

    public static List<String> getCaptureLog() {
        return captureLog;
    }

    public static void clearCaptureLog() {
        captureLog.clear();
    }

    public static void i(String tag, String message) {
        capture(tag, message, "I");
    }

    public static void e(String tag, String message) {
        capture(tag, message, "E");
    }

    public static void e(String tag, Exception message) {
        // Uses "Error" when the exception has no message; a null exception throws here.
        capture(tag, message.getMessage() != null ? message.getMessage() : "Error", "E");
    }

    public static void d(String tag, String message) {
        capture(tag, message, "D");
    }

    public static void v(String tag, String message) {
        capture(tag, message, "V");
    }

    public static void w(String tag, String message) {
        capture(tag, message, "W");
    }

    public static void debug(String message) {
        // Recorded under tag "debug" with level W.
        capture("debug", message, "W");
    }

    private static void capture(String tag, String message, String level) {

        captureLog.add(String.format("%s %s [%s]: %s", dateFormatter.format(new Date()), tag, level, message));
        rotateLogsInHalfIfGreaterThanMaxLogsSize();
    }

    private static void rotateLogsInHalfIfGreaterThanMaxLogsSize() {
        // Runs after each add, so it fires at 25001 entries and keeps entries from index 12500 on,
        // which is 12501 lines.
        if (captureLog.size() > MAX_LOGS) {
            // copy the newer half so the dropped entries are actually released
            captureLog = new ArrayList<>(captureLog.subList(captureLog.size() / 2, captureLog.size()));
        }
    }
}
