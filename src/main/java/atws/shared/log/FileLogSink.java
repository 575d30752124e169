/*
 * Writes log lines to a file in the app's private storage, one flushed write per line, with an
 * optional bracketed timestamp prefix. The stream is opened in append mode at construction. It is
 * dropped after any write or close error and replaced by reopen(); while it is null, every write
 * is skipped. Subclasses supply the timestamp format and the file name reported for bundling.
 */
package atws.shared.log;

import app.nav.AppFacade;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public abstract class FileLogSink extends ConfigurableLogSink  {
    public final String fileName;
    /**
     * One Calendar is reused by formatTimestamp for every line rather than allocated per call.
     */
    public final Calendar calendar = Calendar.getInstance();
    public FileOutputStream outputStream;

    public FileLogSink(String fileName) {
        this.fileName = fileName;
        // fileName is assigned first because open() reads it through getFileName().
        open();
    }

    public abstract String formatTimestamp(long time, Calendar calendar);
    public abstract String getLogFileName();

    @Override
    public void reset() {
        closeStream();
    }

    @Override
    public void writeMessage(String message) {
        long time = System.currentTimeMillis();
        writeLine(message, time);
    }

    @Override
    public void writeException(String message, Throwable throwable, long time) {
        writeLine(message, time);
        if (throwable != null) {
            // Passing -1 suppresses the timestamp, so the stack trace follows the message line
            // without a prefix.
            writeLine(stackTraceOf(throwable), -1);
        }
    }

    @Override
    public void writeWithTimestamp(String message, long time) {
        writeLine(message, time);
    }

    @Override
    public void writeRaw(String message, long time) {
        writeLine(message, time);
    }

    public final void closeStream() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable e) {
                Log.e("aTws", "Exception when closing the log stream", e);
            }
            outputStream = null;
        }
    }


    /**
     * A timestamp of -1 omits the prefix; otherwise the line is "[" + formatTimestamp(...) + "] "
     * + message + "\n". Text is encoded with the platform default charset. Any failure closes the
     * stream, which disables this sink until reopen().
     */
    public final void writeLine(String message, long timestamp) {
        if (outputStream != null) {
            try {
                StringBuilder sb = new StringBuilder();
                if (timestamp != -1) {
                    sb.append('[').append(formatTimestamp(timestamp, calendar)).append("] ");
                }
                sb.append(message).append('\n');
                outputStream.write(sb.toString().getBytes());
                outputStream.flush();
            } catch (Throwable e) {
                Log.e("aTws", "Exception when writing to the log stream; further logging to the stream is disabled", e);
                closeStream();
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public static String stackTraceOf(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public void open() {
        reopen(/* append = */ true);
    }

    /**
     * Returns null if the file can't be opened, and writeLine then does nothing. MODE_APPEND keeps
     * existing content, while MODE_PRIVATE truncates it.
     */
    public FileOutputStream openLogFile(String fileName, boolean append) {
        FileOutputStream fos = null;

        try {
            Context context = AppFacade.getPlatformAccess().getContext().getApplicationContext();
            Log.i("aTws", "Log file name: " + fileName + "; append=" + append);
            fos = context.openFileOutput(fileName, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e("aTws", "Exception when opening internal log file", e);
        }
        return fos;
    }

    public void reopen(boolean append) {
        // Closing first releases the old stream before its reference is replaced.
        closeStream();
        outputStream = openLogFile(getFileName(), append);
    }

}
