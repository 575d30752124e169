package atws.shared.log;

import app.nav.AppFacade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The single log files of the app: the main log (always written) and the secondary one written
 * in reduced mode (while push notifications may wake the app in the background).
 */
public final class LogFiles {

    public static final String MAIN_LOG = "aTwsMain.log";
    public static final String SECONDARY_LOG = "aTwsBackground.log";

    private LogFiles() {
    }

    public static FileLogSink getMainLogFile() {
        return new TimestampedLogFile(MAIN_LOG);
    }

    public static FileLogSink getSecondaryLogFile() {
        return new TimestampedLogFile(SECONDARY_LOG);
    }

    /** A log file whose lines carry the date and time. */
    public static class TimestampedLogFile extends FileLogSink {
        private final SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        public TimestampedLogFile(String fileName) {
            super(fileName);
        }

        @Override
        public String formatTimestamp(long time, Calendar calendar) {
            calendar.setTimeInMillis(time);
            return m_format.format(calendar.getTime());
        }

        @Override
        public String getLogFileName() {
            // the file that openLogFile writes, in the app's files directory
            return new File(AppFacade.getPlatformAccess().getContext().getApplicationContext().getFilesDir(), getFileName()).getAbsolutePath();
        }

        @Override
        public void registerThread(String threadName) {
            writeLine("thread " + threadName, System.currentTimeMillis());
        }
    }
}
