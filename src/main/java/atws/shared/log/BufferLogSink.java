/*
 * Keeps the most recent log lines in a bounded in-memory queue and also sends each write to
 * Logcat, at a level that depends on which write method is called. Every buffered write goes
 * through add, which appends a line and drops the oldest ones. getText and reset read or clear the
 * same queue under its lock. Times are formatted by one shared SimpleDateFormat under its own
 * lock, because that class is not thread-safe.
 */
package atws.shared.log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import android.util.Log;

/**
 * The console log: the last lines are kept in memory (for the log dialog) and also go to Logcat.
 */
public class BufferLogSink extends ConfigurableLogSink {

    public static final int MAX_LINES = 500;

    private final ArrayDeque<String> m_lines = new ArrayDeque<>();
    private final SimpleDateFormat m_format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private void add(String line) {
        synchronized (m_lines) {
            m_lines.addLast(line);
            // Trimming after each append keeps at most MAX_LINES entries. A whole stack trace is
            // added as a single entry, so it counts once however many lines it spans.
            while (m_lines.size() > MAX_LINES) {
                m_lines.removeFirst();
            }
        }
    }

    private String stamp(long time) {
        synchronized (m_format) {
            return m_format.format(new Date(time));
        }
    }

    /** The kept lines, oldest first. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        synchronized (m_lines) {
            for (String line : m_lines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public void writeMessage(String message) {
        add(message);
        Log.d("aTws", message);
    }

    @Override
    public void writeException(String message, Throwable throwable, long time) {
        add("[" + stamp(time) + "] " + message);
        if (throwable != null) {
            add(FileLogSink.stackTraceOf(throwable));
        }
        Log.e("aTws", message, throwable);
    }

    @Override
    public void writeWithTimestamp(String message, long time) {
        add("[" + stamp(time) + "] " + message);
        Log.i("aTws", message);
    }

    @Override
    public void writeRaw(String message, long time) {
        add("[" + stamp(time) + "] " + message);
        Log.w("aTws", message);
    }

    @Override
    public void registerThread(String threadName) {
        // Thread registrations are only buffered here and are not sent to Logcat.
        add("thread " + threadName);
    }

    @Override
    public void reset() {
        synchronized (m_lines) {
            m_lines.clear();
        }
    }
}
