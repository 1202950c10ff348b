package eu.talvirix.util;

import java.util.logging.LogRecord;

import org.fourthline.cling.android.FixedAndroidLogHandler;

/**
 * Renames every record's logger to "TalviRix" before passing it on to the parent handler.
 */
public class TalviRixLogHandler extends FixedAndroidLogHandler {
    @Override
    public void publish(LogRecord record) {
        record.setLoggerName("TalviRix");
        super.publish(record);
    }
}
