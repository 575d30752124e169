/*
 * Builds a log bundle and uploads it, coordinating the report UI with a background task. A single
 * shared instance holds the state of the current report: comment, screenshot, log type, completion
 * and cancel callbacks, the running task and its progress dialog. A report begins with
 * startReport(), which may capture a screenshot before showing a dialog; an upload call then
 * stores the comment and callbacks and starts an UploaderTask. On the worker thread,
 * createBundleAndUpload() writes a tar archive in memory and sends it to the configured
 * destination, retrying with the default one. onUploadCompleted() then reports the result and
 * clears the per-report state.
 */
package atws.shared.log;

import app.logging.Logger;
import logging.StringChecks;

import app.nav.AppFacade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;

import app.action.BaseModel;

import app.dialog3.ProgressDialog2;

import app.resources.StringIds;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import timing.AppState;
import timing.LogUploader;
import timing.ProgressListener;

import utils.ConfigHolder;
import utils.DateUtils2;
import utils.LogThreadManager;
import utils.PrefixedLogger2;
import utils.StringUtils;
import utils.TarWriter;

public class Uploader {

    public interface CompletionCallback {
        void onComplete(String logName);
    }

    /**
     * Each type carries the tag placed in upload file names. When logcat shows an automated run,
     * CRASH is replaced by AUTO_CRASH and every other type by AUTO.
     */
    public enum LogType {
        USER("ULOG"),
        CRASH("CRASH"),
        AUTO("ROBO"),
        AUTO_CRASH("ROBOC"),
        FEEDBACK("FDBK");

        private final String m_tag;

        LogType(String tag) {
            this.m_tag = tag;
        }

        public String tag() {
            return m_tag;
        }
    }


    public static final Uploader INSTANCE = new Uploader();
    public static final Logger LOG = new PrefixedLogger2("Log.Uploader");
    /**
     * Logcat substrings that mark a run as automated; finding any one of them sets the automated
     * flag.
     */
    public static final String[] ROBO_MARKERS = new String[]{"I/Robo", "androidx.test.tools.crawler"};

    public String comment;
    public Bitmap screenshot;
    public UploaderTask task;
    public ProgressDialog2 progressDialog;
    public Runnable cancelAction;
    public boolean userTriggered;
    public boolean automated;

    public CompletionCallback completionCallback;
    public String reportTitle;
    public LogType logType;
    /**
     * When true, each bundle is also written to the app's files directory before it is uploaded.
     */
    public static boolean saveArchive = false;

    public static AccountRelatedDataListener createReportView(final Activity activity) {
        return new AccountRelatedDataListener(activity, INSTANCE);
    }


    /**
     * The dialog is stored on the shared instance so that updateProgress() and onUploadCompleted()
     * can reach it; cancelling the dialog cancels the running upload.
     */
    public static ProgressDialog2 createProgressDialog(Activity activity) {
        ProgressDialog2 progressDialog = new ProgressDialog2(activity,
                activity.getResources().getString(StringIds.logUploadProgressTitle), true, false, StringIds.logUploadProgressText,
                Uploader::onProgressCancel);
        INSTANCE.progressDialog = progressDialog;
        return progressDialog;
    }



    public String getReportTitle() {
        return reportTitle;
    }

    public static void logDebug(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.logDebug(message);
        }
    }


    /**
     * Ignored when there is no progress dialog or it is not showing.
     */
    public void updateProgress(int percentage) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(percentage);
        }
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * Without a screenshot, the current bitmap is recycled and dropped here.
     */
    public void setComment(String comment, boolean withScreenshot) {
        this.comment = comment;

        if (!withScreenshot) {
            clearScreenshot();
        }
    }

    /**
     * sendMailFile decides whether the progress dialog is shown. A screenshot is kept only when
     * requested and one was already captured. The file name is built now, from the automated flag
     * left by the last logcat read, before this bundle's own logcat is read.
     */
    public static void startUploadWithCallback(Activity activity, boolean sendMailFile, boolean withScreenshot, String comment,
                                        LogType type, CompletionCallback completionCallback, Runnable cancelAction) {
        INSTANCE.setComment(comment, withScreenshot && INSTANCE.getScreenshot() != null);
        INSTANCE.setCompletionCallback(completionCallback);
        INSTANCE.setCancelAction(cancelAction);
        INSTANCE.executeUpload(activity, sendMailFile, INSTANCE.createFileName(type));
    }


    /**
     * Each call replaces task with a new one; dialog 10 is the id that onUploadCompleted()
     * removes. The task receives this instance as its only parameter.
     */
    public void executeUpload(Activity activity, boolean showProgress, String logFileName) {
        task = new UploaderTask(logFileName);

        if (showProgress) {
            activity.showDialog(10);
        }

        task.execute(new Uploader[]{this});
    }


    /**
     * The bitmap is taken over: it is recycled when the upload completes or when a later report
     * clears or replaces the screenshot.
     */
    public static void uploadWithScreenshot(Activity activity, Runnable completedAction, Runnable cancelAction, Bitmap screenshot, String comment,
                                     boolean createProgressDialog, String fileName) {
        INSTANCE.screenshot = screenshot;
        INSTANCE.setComment(comment, screenshot != null);
        INSTANCE.setCompletionAction(completedAction);
        INSTANCE.setCancelAction(cancelAction);
        INSTANCE.executeUpload(activity, createProgressDialog, fileName);
    }

    public static void uploadCrashReport(Activity activity, Runnable completionAction, Runnable cancelAction) {
        INSTANCE.logType = LogType.CRASH;
        // No progress dialog is used, so the result shows no toast and only the callbacks react.
        // The file name comes from the CRASH type set just above.
        uploadWithScreenshot(activity, completionAction, cancelAction, null, "Automated error report", false, INSTANCE.getFileNameForType());
    }


    public static void bindClickListener(final View button, Activity activity, boolean userInitiated) {
        button.setOnClickListener((view) -> onViewClick(activity, userInitiated, view));
    }

    /**
     * Returns true at the first marker found; an empty string matches none.
     */
    public static boolean containsRoboMarker(String logContent) {
        boolean result = false;
        for (String marker : ROBO_MARKERS) {
            if (logContent.contains(marker)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static void bindPreferenceClick(Preference preference, Activity activity, boolean userInitiated) {
        if (preference != null) {
            preference.setOnPreferenceClickListener((pref) -> onPreferenceClick(activity, userInitiated, pref));
        }
    }

    /**
     * For a user-triggered report with a decor view, the keyboard is hidden and the view
     * invalidated. The screenshot is then taken in a task posted 200 ms later on the calling
     * thread's looper, and dialog 9 opens after that. Otherwise dialog 9 opens at once, with no
     * screenshot, because clearScreenshot() ran above.
     */
    public static void startReportWithTitle(Activity activity, boolean userInitiated, String reportTitle, LogType logType) {
        INSTANCE.userTriggered = userInitiated;
        clearScreenshot();
        INSTANCE.reportTitle = reportTitle;
        INSTANCE.logType = logType;

        final View tempView = activity.getWindow().getDecorView();
        if (userInitiated && tempView != null) {
            BaseUIUtil.hideKeyboardFromBinder(activity, tempView.getWindowToken());
            tempView.invalidate();

            final Runnable r = () -> showScreenshotDialog(tempView, activity);
            new Handler().postDelayed(r, 200);
        } else {
            activity.showDialog(9);
        }
    }

    public static void startReport(Activity activity, boolean userInitiated, LogType logType) {
        startReportWithTitle(activity, userInitiated, null, logType);
    }

    public static void runRunnable(Runnable runnable, String logUploadName) {
        runnable.run();
    }

    /**
     * isGraphMail is passed on as userInitiated; both click paths start a USER report.
     */
    public static void onViewClick(Activity activity, boolean isGraphMail, View view) {
        startReport(activity, isGraphMail, LogType.USER);
    }

    /**
     * Returns true so the preference click counts as handled.
     */
    public static boolean onPreferenceClick(Activity activity, boolean isGraphMail, Preference pref) {
        startReport(activity, isGraphMail, LogType.USER);
        return true;
    }

    public static void onProgressCancel(DialogInterface dialog) {
        INSTANCE.cancelUpload();
    }

    public static void showScreenshotDialog(View topView, Activity activity) {
        refreshScreenshot(topView);
        activity.showDialog(9);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. Any exception or
     * OutOfMemoryError, for example createBitmap rejecting a zero-sized view, yields null after
     * any partly built bitmap is recycled.
     */
    public static Bitmap captureScreenshot(View topView) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(topView.getWidth(), topView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            topView.draw(canvas);
        } catch (OutOfMemoryError | Exception e) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            LOG.logError(".makeScreenshot Error occurred while creating screenshot", e);
        }
        return bitmap;
    }

    public static void refreshScreenshot(View topView) {
        clearScreenshot();
        INSTANCE.screenshot = captureScreenshot(topView);
    }

    /**
     * Skips recycling a bitmap that is already recycled, then always clears the field.
     */
    public static void clearScreenshot() {
        Bitmap screenshot = INSTANCE.screenshot;
        if (screenshot != null && !screenshot.isRecycled()) {
            screenshot.recycle();
        }
        INSTANCE.screenshot = null;
    }

    public final void setCompletionCallback(CompletionCallback callback) {
        completionCallback = callback;
    }

    /**
     * Adapts a Runnable to the callback; the log name passed on completion is discarded.
     */
    public final void setCompletionAction(Runnable action) {
        if (action != null) {
            completionCallback = logUploadName -> runRunnable(action, logUploadName);
        } else {
            completionCallback = null;
        }
    }

    /**
     * For one app type the action is never stored, so a failed upload runs no cancel action there.
     */
    public void setCancelAction(Runnable action) {
        if (!AppType.hsbc()) {
            cancelAction = action;
        }
    }


    /**
     * Reports INTERRUPTED right away only when cancel(true) succeeds, meaning the task had not yet
     * finished. AsyncTask then skips onPostExecute for the cancelled task, so completion is not
     * reported twice.
     */
    public final void cancelUpload() {
        if (task != null) {
            if (task.cancel(true)) {
                onUploadCompleted(UploaderTask.Result.INTERRUPTED);
            }
        }
    }

    /**
     * Returns false if the bundle can't be built. The first attempt uses the stored upload
     * setting. If it fails or throws and the default setting differs, the same in-memory stream is
     * rewound and sent to the default. When the two settings are equal, no second attempt is made.
     * An exception while using the default ends with false.
     */
    public boolean createBundleAndUpload(ProgressListener progressListener, String fileName) throws IOException {
        LOG.logDebug(".createBundleAndUpload");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (!createBundle(screenshot, comment, buffer)) {
            return false; // bundle creation failed or was interrupted
        }
        Pair<String, String> logUploadNamePair = getLogUploadName();
        String logUploadName = logUploadNamePair.first;

        ConfigStorage storage = ConfigStorage.instance;
        // With no config loaded, the network is treated as public.
        boolean publicNetwork = storage == null || storage.isPublicNetwork();
        StringBuilder logMessage = new StringBuilder();
        // A non-empty second value means the name is an upload key, and the user name is logged
        // masked beside it. Otherwise the name itself is the user name, so only its masked form is
        // logged.
        if (StringChecks.isNotEmpty(logUploadNamePair.second)) {
            logMessage.append(String.format("( logUploadName=%s username=%s)", logUploadName, AppState.mask(logUploadNamePair.second)));
        } else {
            logMessage.append(String.format("(username=%s)", AppState.mask(logUploadName)));
        }
        logDebug(String.format(".createBundleAndUpload uploading log with screenshot=%s, %s isPublicNetwork=%s",
                (screenshot != null), logMessage.toString(), publicNetwork));
        byte[] content = buffer.toByteArray();
        logDebug(".createBundleAndUpload Uploading: tar archive size = " + content.length);
        ByteArrayInputStream input = new ByteArrayInputStream(content);
        // Saving reads the stream to its end. reset() returns a ByteArrayInputStream to its mark,
        // which defaults to the start, before the upload reads it.
        if (saveArchive) {
            saveArchiveToFile(input);
            input.reset();
        }
        String uploadSetting = null;
        boolean uploadResult = false;
        try {
            uploadSetting = SharedPersistentStorage.getLogUploadSetting();
            uploadResult = uploadLogTo(uploadSetting, logUploadName, input, fileName, publicNetwork, progressListener);
        } catch (Exception e) {
            LOG.logError(".createBundleAndUpload Uploading log bundle failed, fallback to default url", e);
        }
        if (!uploadResult) {
            try {
                String defaultUploadSetting = SharedPersistentStorage.getDefaultLogUploadSetting();
                if (!defaultUploadSetting.equals(uploadSetting)) {
                    // The first attempt may have consumed part or all of the stream.
                    input.reset();
                    uploadResult = uploadLogTo(defaultUploadSetting, logUploadName, input, fileName, publicNetwork, progressListener);
                }
            } catch (Exception e) {
                LOG.logError(".createBundleAndUpload Uploading log bundle by default url failed", e);
                return false;
            }
        }
        return uploadResult;
    }

    /**
     * Overwrites logArchive.7z in the app's files directory and leaves the stream at its end, for
     * the caller to reset.
     */
    public final void saveArchiveToFile(InputStream input) throws IOException {
        Context context = AppFacade.getPlatformAccess().getContext().getApplicationContext();
        File file = new File(context.getFilesDir().getAbsolutePath(), "logArchive.7z");
        FileOutputStream fos = new FileOutputStream(file, false);
        byte[] buf = new byte[1024];
        int len;
        while ((len = input.read(buf)) > 0) {
            fos.write(buf, 0, len);
        }
        fos.close();
    }

    /**
     * Only IOException is caught here and turned into false; other exceptions reach the caller's
     * catch block.
     */
    public final boolean uploadLogTo(String logUploadSetting, String logUploadName, InputStream input, String fileName, boolean publicNetwork, ProgressListener progressListener) {
        try {
            logDebug(".uploadLog Uploading log bundle to " + logUploadSetting);
            LogUploader.upload(logUploadSetting, logUploadName, input, fileName, publicNetwork, progressListener);
            logDebug(".uploadLog Log bundle was successfully uploaded to " + logUploadSetting);
        } catch (IOException e) {
            LOG.logError(".uploadLog Error when uploading log bundle to " + logUploadSetting, e);
            return false;
        }
        return true;
    }

    public boolean isUserTriggered() {
        return userTriggered;
    }

    /**
     * Adds bundleinfo.json only when a user name is known. buildVersion keeps digits and dots and
     * replaces each other run with "0.", so "10.2b3" becomes "10.20.3". Without a valid config, a
     * fixed version string is written instead. Any failure is logged, and the bundle goes on
     * without this entry.
     */
    public static void addBundleInfoFile(TarWriter tarWriter) {
        ConfigStorage storage = ConfigStorage.instance;
        String uname = storage != null ? storage.getUname() : null;
        if (StringChecks.isEmpty(uname)) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("settingsDirName", StringUtils.encodeToLetters(uname));
            obj.put("buildVersion", ConfigHolder.getConfig().isValid()
                    ? ConfigHolder.getConfig().getBuildVersion().replaceAll("[^0-9.]+", "0.") : "8.4.918");
            String id = BaseModel.getApiVersion();
            if (StringChecks.isNotEmpty(id)) {
                obj.put("id", id);
            }
            tarWriter.writeBytes(obj.toString().getBytes(), "bundleinfo.json");
        } catch (Exception e) {
            LOG.logError(".addBundleInfoFile", e);
        }
    }

    public static void addScreenshotFile(TarWriter tarWriter, Bitmap screen) throws IOException {
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 has no effect.
        screen.compress(Bitmap.CompressFormat.PNG, 90, imageStream);
        tarWriter.writeBytes(imageStream.toByteArray(), "Screenshot.png");
    }

    public static void addAndroidLogFile(TarWriter tarWriter) throws IOException {
        // Reading logcat also sets the automated flag as a side effect.
        String stringBuilder = readLogcat();
        tarWriter.writeBytes(stringBuilder.getBytes(), "Android.log");
    }

    /**
     * Falls back to "aTws" when neither of the other two app types applies.
     */
    public static String getAppPrefix() {
        if (AppType.globalTrader()) {
            return "aGlobal";
        } else if (AppType.impact()) {
            return "aImpact";
        } else {
            return "aTws";
        }
    }


    /**
     * Entries are written in this order: Screenshot.png (if a screenshot exists), comment.txt in
     * UTF-16 (if the comment is non-empty), the app logs from the log manager, Android.log and
     * bundleinfo.json. finish() completes the archive. An InterruptedIOException is logged as an
     * interruption and returns false; any other exception is logged as an error and also returns
     * false.
     */
    public static boolean createBundle(Bitmap screen, String comment, OutputStream output) {
        TarWriter tarWriter = new TarWriter(output);
        try {
            if (screen != null) {
                addScreenshotFile(tarWriter, screen);
            }
            if (!StringChecks.isEmpty(comment)) {
                tarWriter.writeBytes(comment.getBytes(StandardCharsets.UTF_16), "comment.txt");
            }

            if (LogThreadManager.getInstance() != null) {
                LogThreadManager.getInstance().accepts(tarWriter);
            }

            addAndroidLogFile(tarWriter);
            addBundleInfoFile(tarWriter);
            tarWriter.finish();
        } catch (InterruptedIOException e) {
            LOG.logInterrupted(".createBundle Uploading log bundle interrupted", true);
            return false;
        } catch (Exception e) {
            LOG.logError(".createBundle Uploading log bundle failed", e);
            Log.e("aTws", LogThreadManager.describeThrowable(e));
            return false;
        }
        return true;
    }

    /**
     * Returns the upload name, plus the user name only in the upload-key case. Without config, the
     * name is "earlycr". With an invalid config and a stored upload key, it is that key together
     * with the user name. Otherwise it is the user name, then the config's default name, then
     * "Unknown", with spaces turned into underscores and plus signs removed: "a b+c" becomes
     * "a_bc".
     */
    public static Pair<String, String> getLogUploadName() {
        ConfigStorage config = ConfigStorage.instance;
        String logUploadName = null;
        if (config != null && ConfigHolder.getConfig() != null) {
            if (!ConfigHolder.getConfig().isValid() && StringChecks.isNotEmpty(config.getLogUploadKey())) {
                return new Pair<>(config.getLogUploadKey(), config.getUname());
            }

            logUploadName = config.getUname();
            if (StringChecks.isEmpty(logUploadName)) {
                logUploadName = ConfigHolder.getConfig().getDefaultName();

                if (StringChecks.isEmpty(logUploadName)) {
                    logUploadName = "Unknown";
                }
            }
            logUploadName = StringUtils.replaceAll2(logUploadName, " ", "_");
            logUploadName = StringUtils.replaceAll2(logUploadName, "+", "");
        } else {
            logUploadName = "earlycr";
        }
        return new Pair<>(logUploadName, null);
    }

    public static String readLogcat() throws IOException {
        // -d dumps the current buffer and exits, so the read loop ends; -v time puts a timestamp
        // on each line.
        Process process = Runtime.getRuntime().exec("logcat -d -v time");
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String newLine;
            while ((newLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(newLine).append('\n');
            }
        } finally {
            // Destroyed even if reading fails, so the logcat process does not outlive the call.
            process.destroy();
        }
        String logcat = stringBuilder.toString();
        INSTANCE.automated = containsRoboMarker(logcat);
        return logcat;
    }

    /**
     * With a progress dialog, this resets and removes the dialog, using dismiss() when no owner
     * activity is known, and shows a toast for the result; without a dialog, no toast appears. On
     * OK, the completion callback receives the task's log name; on FAILED or INTERRUPTED, the
     * cancel action runs. The task, screenshot and both callbacks are then cleared for the next
     * report.
     */
    public void onUploadCompleted(UploaderTask.Result result) {
        Context context;
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            context = progressDialog.getOwnerActivity();
            if (context != null) {
                Activity activity = (Activity) context;
                activity.removeDialog(10);
            } else {
                LOG.logWarning(".uploadCompleted: can not obtain parent window for the progress dialog");
                progressDialog.dismiss();
            }

            int message;
            switch(result) {
                case OK:
                    message = StringIds.logUploadSucceeded;
                    break;
                case INTERRUPTED:
                    message = StringIds.logUploadInterrupted;
                    break;
                default:
                    message = StringIds.logUploadFailed;
                    break;
            }
            Toast.makeText(context != null ? context : progressDialog.getContext(), message, Toast.LENGTH_SHORT).show();
            if (result == UploaderTask.Result.OK && completionCallback != null) {
                completionCallback.onComplete(task.getLogName());
            }

            if (result != UploaderTask.Result.OK && cancelAction != null) {
                cancelAction.run();
            }

            progressDialog = null;
        } else {
            if (result == UploaderTask.Result.OK && completionCallback != null) {
                completionCallback.onComplete(task.getLogName());
            }

            if (result != UploaderTask.Result.OK && cancelAction != null) {
                cancelAction.run();
            }
        }
        task = null;
        clearScreenshot();
        completionCallback = null;
        cancelAction = null;
    }

    public String getFileNameForType() {
        return createFileName(logType);
    }

    /**
     * A null type counts as CRASH. The tag is wrapped in underscores after the app prefix, and
     * DateUtils2 adds a timestamp with a ".tar.gz.zip" suffix. For example, a user report on a
     * non-automated run of the default app type starts from "aTws_ULOG_". If getAppPrefix throws,
     * the prefix falls back to "aTws".
     */
    public String createFileName(LogType type) {
        if (type == null) {
            type = LogType.CRASH;
        }

        String tag = automated ? ((type == LogType.CRASH) ? LogType.AUTO_CRASH : LogType.AUTO).tag() : type.tag();
        String fileName = "_" + tag + "_";

        String appPrefix = null;
        try {
            appPrefix = getAppPrefix();
        } catch (Throwable t) {
            logDebug(".createFileName: can not get app prefix, fallback to aTws");
            appPrefix = "aTws";
        }
        return DateUtils2.withTimestamp(appPrefix + fileName, ".tar.gz.zip");
    }
}
