package eu.talvirix.remote2;

import eu.talvirix.util.TalviRixUtils;

/**
 * Logs a line about a session, led by the session's name; the session may be null.
 */
public class SpircLog {

    public static void log(Session session, int level, String message) {
        TalviRixUtils.log(level, session == null ? message : "[" + session.getName() + "] " + message);
    }
}
