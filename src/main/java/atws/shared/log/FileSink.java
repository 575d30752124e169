/*
 * Writes the detailed log into a small ring of numbered files in the app's files directory. Writes
 * through writeWithTimestamp or writeMessage first add the message to a running size count. Once
 * the count passes MAX_SIZE, it restarts, the file index advances modulo MAX_FILES and reopen is
 * called. From then on, getFileName and getLogFileName name the next file. getFiles lists every
 * file in that directory matching the name pattern.
 */
package atws.shared.log;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.Stream;

import app.nav.AppFacade;

/**
 * The detailed log: written into numbered files of the app's private storage; a file that
 * reaches MAX_SIZE is closed and the next one begun, and only MAX_FILES files are kept.
 */
public class FileSink extends FileLogSink {

    public static final String PREFIX = "aTwsLog";
    public static final long MAX_SIZE = 2 * 1024 * 1024;
    public static final int MAX_FILES = 3;

    private int m_index;
    private long m_written;

    public FileSink() {
        super(PREFIX + "0.log");
    }

    @Override
    public String getFileName() {
        return PREFIX + m_index + ".log";
    }

    @Override
    public String getLogFileName() {
        return filesDir() == null ? getFileName() : new File(filesDir(), getFileName()).getAbsolutePath();
    }

    @Override
    public String formatTimestamp(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        return String.format(Locale.US, "%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", calendar);
    }

    @Override
    public void writeWithTimestamp(String message, long time) {
        rollIfNeeded(message);
        super.writeWithTimestamp(message, time);
    }

    @Override
    public void writeMessage(String message) {
        rollIfNeeded(message);
        super.writeMessage(message);
    }

    private void rollIfNeeded(String message) {
        // The count is in characters plus one for the line end. Example: with MAX_FILES at 3,
        // index 2 rolls to (2 + 1) % 3 = 0, so the name goes from aTwsLog2.log back to
        // aTwsLog0.log.
        m_written += message == null ? 0 : message.length() + 1;
        if (m_written > MAX_SIZE) {
            m_written = 0;
            m_index = (m_index + 1) % MAX_FILES;
            reopen(false);
        }
    }

    @Override
    public void registerThread(String threadName) {
        writeLine("thread " + threadName, System.currentTimeMillis());
    }

    /**
     * Any RuntimeException while reaching the platform context gives null. Callers then fall back
     * to the bare file name or an empty list.
     */
    private static File filesDir() {
        try {
            Context context = AppFacade.getPlatformAccess().getContext().getApplicationContext();
            return context.getFilesDir();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The absolute paths of the files written so far. */
    public Stream<String> getFiles() {
        File dir = filesDir();
        if (dir == null) {
            return Stream.empty();
        }
        // The filter matches every aTwsLog*.log file in the directory, not only the ones at the
        // index this sink has reached.
        File[] files = dir.listFiles((d, name) -> name.startsWith(PREFIX) && name.endsWith(".log"));
        return files == null ? Stream.empty() : Arrays.stream(files).map(File::getAbsolutePath);
    }
}
