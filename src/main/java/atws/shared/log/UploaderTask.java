/*
 * Runs one log upload off the UI thread through the raw AsyncTask API. doInBackground builds and
 * sends the bundle through the Uploader it is given. Progress reported by the upload is forwarded
 * to that Uploader's dialog, and onPostExecute hands the result back to it.
 */
package atws.shared.log;

import android.os.AsyncTask;

import timing.ProgressListener;

import utils.CommonUtils2;

public class UploaderTask extends AsyncTask implements ProgressListener {

    public enum Result {
        OK,
        FAILED,
        INTERRUPTED
    }

    public final String logName;
    public Uploader uploader;

    public UploaderTask(String logName) {
        this.logName = logName;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return uploadLog((Uploader []) params);
    }

    @Override
    public void onPostExecute(Object result) {
        finishUpload((Result) result);
    }

    @Override
    public void onProgressUpdate(Object[] progress) {
        updateProgress((Integer[]) progress);
    }

    /**
     * A cancelled task reports INTERRUPTED whatever the background result was.
     */
    public void finishUpload(Result result) {
        uploader.onUploadCompleted(isCancelled() ? Result.INTERRUPTED : result);
    }

    /**
     * Any throwable, including errors, becomes FAILED, so onPostExecute always gets a Result.
     */
    public UploaderTask.Result uploadLog(Uploader... params) {
        uploader = params[0];
        try {
            return uploader.createBundleAndUpload(this, logName) ? Result.OK : Result.FAILED;
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("uploadBitmapaAndLogToIB failed", e);
            return UploaderTask.Result.FAILED;
        }
    }

    public void updateProgress(Integer... values) {
        uploader.updateProgress(values[0]);
    }

    @Override
    public void reportProgress(int percentage) {
        // The value is multiplied by ten before it reaches the dialog: 7 becomes 70.
        publishProgress(new Integer[]{percentage * 10});
    }

    public String getLogName() {
        return logName;
    }
}
