/*
 * Logs every report and also sends it to Sentry as a message tagged with its code, but only once
 * Sentry has been enabled through updateDsn.
 */
package unnamed;

import io.sentry.Sentry;

/**
 * 错误上报：写日志，设置 DSN 后同时上报 Sentry (错误码作为 tag)
 */
public class ErrorReporter {

    private static final String TAG = "NetWork->ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private static String dsn;

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public static synchronized void updateDsn(String newDsn) {
        // Expects a non-null DSN; passing the DSN already in use skips re-initializing Sentry.
        if (newDsn.equals(dsn)) {
            return;
        }
        Sentry.init(options -> options.setDsn(newDsn));
        dsn = newDsn;
    }

    public void report(String code, String message) {
        AppLogger.warn(TAG, "report, code=" + code + ", message=" + message);
        if (Sentry.isEnabled()) {
            Sentry.captureMessage(message, scope -> scope.setTag("code", code));
        }
    }
}
