/*
 * Manages the app's log outputs and packs them into a log bundle. init() installs one instance and
 * connects LogBridge to its handlers. The instance owns an in-memory buffer sink, a file sink that
 * can list several files, a main log file and, only when push is allowed, a secondary log file.
 * When a bundle is built, accepts() closes the outputs under the manager's lock. It then writes
 * the sink files in name order, plus the secondary file, as one "aTws.log" tar entry, and reopens
 * everything in append mode so logging continues.
 */
package atws.shared.log;

import app.logging.LogBridge;

import app.nav.AppFacade;

import app.push.PushRegistrationManager;

import resources.StringResources;

import app.resources.StringIds;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import utils.CommonUtils2;
import utils.LogTarget;
import utils.LogThreadManager;
import utils.TarWriter;

public class AppLogManager extends LogThreadManager {

    public static final byte[] SKIP_MARKER =
      "\n\n\n...\n// Skipping content due to large size\n...\n\n\n".getBytes();
    
    public final LogTarget bufferSink = new BufferLogSink();
    public final FileSink fileSink = new FileSink();

    public final FileLogSink mainLogFile;
    public final FileLogSink secondaryLogFile;

    /**
     * Repeated calls only log an error, so the first instance and the LogBridge targets set from
     * it stay in place.
     */
    public static void init() {
        if (LogThreadManager.getInstance() != null) {
            CommonUtils2.logError("Logging sub-system is already initialized!");
            return;
        }
        setInstance(new AppLogManager());
        LogBridge.setPrimaryTarget(getPrimaryHandler());
        LogBridge.setSecondaryTarget(getSecondaryHandler());

    }

    public AppLogManager() {
        mainLogFile = LogFiles.getMainLogFile();
        // This choice is made once, here. When push is not allowed, no secondary file is created
        // and getReducedTarget() returns null for the life of this instance.
        secondaryLogFile = isReducedModeEnabled() ? LogFiles.getSecondaryLogFile() : null;
    }

    /**
     * Writes a text header before each file, then the file's bytes, and puts a "..." separator
     * before every header except the first. For files a.log and b.log the output is: a header
     * naming a.log, a.log's content, "\n\n\n...\n", a header naming b.log, then b.log's content.
     * The output stream is closed in every case, so callers can't write to it afterwards.
     */
    public final void appendFiles(OutputStream outputStream, List<String> fileList) throws IOException {
        try {
            for (int n = 0, max = fileList.size(); n < max; n++) {
                File file = new File(fileList.get(n));
                String header = String.format(
                        "" + ((n == 0) ? "" : "\n\n\n...\n") + "// Appending file: %s\n\n\n\n", file.getName());
                copyStream(outputStream, new ByteArrayInputStream(header.getBytes()));
                final long fl = file.length();
                
                Log.i("aTws", "add to log file " + file.getName()  + "; len=" + fl);
                copyStream(outputStream, new FileInputStream(file));
            }
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Concatenates into a temporary file in the app's files directory, so the entry length is
     * known before the tar entry is written. If that fails, the whole concatenation is redone in
     * memory. ByteArrayOutputStream ignores close(), so its bytes can still be read after
     * appendFiles closes it. The temporary file is deleted after the entry is written.
     */
    public final void uploadConcatenatedFiles(String name, TarWriter tarWriter, List<String> fileList) throws IOException {

        InputStream inputStream;
        long length;
        File file = getInternalFile("logUploadConcat.tmp");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            appendFiles(fileOutputStream, fileList);
            inputStream = new FileInputStream(file);
            length = file.length();
        } catch (IOException e) {
            // Writing the concat file failed; build it in memory instead
            Log.e("aTws", "can not create concat file for log upload: " + e, e);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            appendFiles(outputStream, fileList);
            byte[] bytes = outputStream.toByteArray();
            inputStream = new ByteArrayInputStream(bytes);
            length = bytes.length;
        }
        try {
            tarWriter.writeEntryDefault(inputStream, length, name);
        } finally {
            inputStream.close();
        }
        file.delete();
    }

    /**
     * Copies in 512-byte chunks until end of stream and always closes the input, but leaves the
     * output open for the next copy.
     */
    public final void copyStream(OutputStream outputStream, InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[512];
            int len;
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
    }

    public final File getInternalFile(String fileName) {
        Context context = AppFacade.getPlatformAccess().getContext().getApplicationContext();
        return new File(context.getFilesDir().getAbsolutePath(), fileName);
    }

    @Override
    public void onUncaughtError(Thread thread, Throwable ex) {
        // Hands the error to whatever process-wide default handler is installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(thread, ex);
    }

    @Override
    public boolean accepts(TarWriter tarWriter) {
        // Closing, listing, concatenating and reopening all happen as one step under getLock().
        synchronized (getLock()) {
            boolean isOk = true;
            try {
                closeAll();
                // Sorted by name so the concatenated entry has a stable file order; the secondary
                // file, when present, always comes last.
                List<String> files = fileSink.getFiles().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
                FileLogSink backgroundFile = secondaryLogFile;
                if (backgroundFile != null) {
                    files.add(backgroundFile.getLogFileName());
                }
                uploadConcatenatedFiles("aTws.log", tarWriter, files);
            } catch (IOException e) {
                Log.e("aTws", StringResources.getString(StringIds.logBundleFailed), e);
                isOk = false;
            } finally {
                // Reopened with append set to true whether or not the upload succeeded, so earlier
                // content is kept and logging resumes.
                fileSink.reopen(true);
                mainLogFile.reopen(true);
                if (secondaryLogFile != null) {
                    secondaryLogFile.reopen(true);
                }
            }
            return isOk;
        }
    }

    @Override
    public LogTarget getTertiaryTarget() {
        return mainLogFile;
    }

    @Override
    public LogTarget getReducedTarget() {
        return secondaryLogFile;
    }

    @Override
    public LogTarget getConsoleTarget() {
        return bufferSink;
    }

    @Override
    public LogTarget getFileTarget() {
        return fileSink;
    }

    @Override
    public boolean isReducedModeEnabled() {
        return PushRegistrationManager.isPushAllowed();
    }
}
