/*
 * Stand-in for Cling's FixedAndroidLogHandler (served by no registry), written for this project
 * from its caller TalviRixLogHandler: a java.util.logging Handler that writes each record to
 * android.util.Log, tagged with the record's logger name.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FixedAndroidLogHandler extends Handler {
    private static final Formatter FORMATTER = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        int level = priority(record.getLevel());
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        // Android refuses tags longer than 23 characters on older platforms.
        if (tag.length() > 23) {
            tag = tag.substring(tag.length() - 23);
        }
        String message = FORMATTER.formatMessage(record);
        if (record.getThrown() != null) {
            message += "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(level, tag, message);
    }

    private static int priority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
