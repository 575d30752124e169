/*
 * Waits for the completion broadcast of one DownloadManager download, chosen by the id given at
 * construction. When the matching broadcast arrives it unregisters itself, queries DownloadManager
 * for that row and routes to succeedDownload or failDownload. Both record the outcome with
 * ProspectusMandatoryAcceptanceManager before calling the overridable onDownloadSucceeded or
 * onDownloadFailed hooks. Success sends "OK" to the optional callback and opens the file through a
 * FileProvider URI. Failure sends the message to the callback and, when a notice is given, shows
 * it as a long toast on the UI thread.
 */
package atws.shared.web;

import app.logging.Logger;
import app.logging.StringUtils;

import app.nav.AppFacade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import resources.AndroidResources;
import app.resources.StringIds;

import atws.shared.msg.ProspectusMandatoryAcceptanceManager;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ObjectCallback;

import java.io.File;

import utils.PrefixedLogger;
import utils.StringCallback;

public class OpenDownloadedContentBcastReceiver extends BroadcastReceiver {
    public final StringCallback downloadCallback;
    public final long downloadId;
    public final Logger logger;

    public OpenDownloadedContentBcastReceiver(long downloadId, StringCallback stringCallback, Logger logger) {
        this.downloadId = downloadId;
        this.downloadCallback = stringCallback;
        // Every log line is prefixed with the tag and this instance's hash code, so lines from
        // several receivers can be told apart.
        PrefixedLogger prefixedLogger = new PrefixedLogger(logger, getTag() + "@" + hashCode());
        this.logger = prefixedLogger;
        prefixedLogger.log(".constructor. DownloadId: " + downloadId + " downloadCallBack: " + stringCallback, true);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public String getTag() {
        return "OpenDownloadedContentBcastReceiver";
    }

    /**
     * The callback may be null, and an empty or null notice skips the toast but still logs and
     * reports the message.
     */
    public void onDownloadFailed(final Context context, final String notice, String message) {
        this.logger.warning(".downloadFailed. " + message);
        StringCallback stringCallback = this.downloadCallback;
        if (stringCallback != null) {
            stringCallback.onError2(message);
        }
        if (StringUtils.isNotEmpty(notice)) {
            BaseUIUtil.runOnUiThread(() -> OpenDownloadedContentBcastReceiver.showToast(context, notice));
        }
    }

    public final void failDownload(Context context, String notice, String message, Long downloadId) {
        // Records the failure before the hook runs, so subclasses overriding onDownloadFailed
        // don't skip it.
        ProspectusMandatoryAcceptanceManager.INSTANCE.registerDownloadFailure(null, downloadId);
        onDownloadFailed(context, notice, message);
    }

    public void onDownloadSucceeded(Context context, Uri uri, String mimeType) {
        this.logger.log(".onSuccess URI:" + uri + " mimeType: " + mimeType, true);
        ObjectCallback objectCallback = this.downloadCallback;
        if (objectCallback != null) {
            objectCallback.onResult("OK");
        }
        // The callback hears "OK" before the file is opened.
        openDownloadedFile(context, uri, mimeType);
    }

    public final void succeedDownload(Context context, Uri uri, String mimeType, Long downloadId) {
        ProspectusMandatoryAcceptanceManager.INSTANCE.registerDownloadSuccess(downloadId);
        onDownloadSucceeded(context, uri, mimeType);
    }

    public void openDownloadedFile(Context context, Uri uri, String mimeType) {
        BaseUIUtil.openUrlExternallyWithFlags(context, uri, 1, mimeType, this.logger);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
            // A broadcast without the extra yields 0, which only matches a receiver built with id
            // 0.
            long receivedId = intent.getLongExtra("extra_download_id", 0L);
            this.logger.log(".onReceive downloadId: " + receivedId, true);
            // Broadcasts for other downloads are ignored and the receiver stays registered for its
            // own.
            if (receivedId != this.downloadId) {
                return;
            }
            // Unregisters before querying, so even a query that throws leaves this receiver
            // handling only one completion; it must have been registered on this same context, or
            // unregisterReceiver throws IllegalArgumentException.
            AppFacade.getPlatformAccess().getContext().unregisterReceiver(this);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(receivedId);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
            // try-with-resources closes the cursor on every branch, and any exception inside,
            // including from FileProvider, ends in failDownload.
            try (Cursor cursor = downloadManager.query(query)) {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    // Status 8 is the only branch treated as success; 16 reports the reason column
                    // and any other status fails with the status value in the message.
                    if (8 == status) {
                        String mediaType = cursor.getString(cursor.getColumnIndexOrThrow("media_type"));
                        String localUri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
                        String lastPathSegment = Uri.parse(localUri).getLastPathSegment();
                        this.logger.debug(".onReceive Local URI: " + localUri);
                        this.logger.debug(".onReceive File name : " + lastPathSegment);
                        String mimeTypeFromUrl = BaseUIUtil.getMimeTypeFromUrl(lastPathSegment);
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), lastPathSegment);
                        this.logger.log(".onReceive Downloaded file path: " + file.getAbsolutePath() + " size: " + file.length(), true);
                        // A MIME type derived from the file name wins, and the media_type column
                        // is used only when that is empty; the "atws.fileprovider" authority must
                        // match a FileProvider declared for the app.
                        succeedDownload(context, FileProvider.getUriForFile(context, "atws.fileprovider", file), StringUtils.isNotEmpty(mimeTypeFromUrl) ? mimeTypeFromUrl : mediaType, receivedId);
                    } else if (16 == status) {
                        failDownload(context, AndroidResources.getString(StringIds.DOWNLOAD_FAILED), "Reason code: " + cursor.getLong(cursor.getColumnIndexOrThrow("reason")), receivedId);
                    } else {
                        failDownload(context, AndroidResources.getString(StringIds.DOWNLOAD_FAILED), "Download status is: " + status, receivedId);
                    }
                } else {
                    // No row for the id means the download was removed or never existed in
                    // DownloadManager.
                    failDownload(context, AndroidResources.getString(StringIds.DOWNLOAD_FAILED), "Download with requested id: " + receivedId + " was not found. See code explanation in android.app.DownloadManager class", receivedId);
                }
            } catch (Exception e) {
                this.logger.error("Exception occurred", e);
                failDownload(context, AndroidResources.getString(StringIds.DOWNLOAD_FAILED), "Unpredictable fail. Exception occurred: " + e.getMessage(), receivedId);
            }
        }
    }
}
