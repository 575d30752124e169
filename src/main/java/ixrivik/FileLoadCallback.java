/*
 * Finishes one file fetch started by BaseRemoteFileDownloader.loadFile. Received bytes go to
 * storeFile, while an empty reply or an error message is reported to listeners as loaded, on the
 * UI thread. It then releases the URL's query, except after a 404, which it records as ERROR_404
 * so startDownload will not fetch that URL again.
 */
package ixrivik;

import app.callback.CallbackHolder;

import app.logging.StringUtils;

import atws.shared.app.BaseTwsPlatform;

import utils.CommonUtils2;

public class FileLoadCallback implements CallbackHolder.Callback {

    private final BaseRemoteFileDownloader downloader;
    private final String url;
    /**
     * Holds the tag passed by loadFile.
     */
    private final String path;

    public FileLoadCallback(BaseRemoteFileDownloader downloader, String url, String path) {
        this.downloader = downloader;
        this.url = url;
        this.path = path;
    }

    @Override
    public void onData(byte[] data, String type, final String etag) {
        CommonUtils2.logWithFlag(String.format("Loading file: size=%s bytes, type=%s",
                (data != null ? data.length : "null"), type), true);

        if (data != null && data.length > 0) {
            // A storage failure reaches listeners through notifyFailed, posted to the UI thread by
            // postDispatchFailed.
            downloader.storeFile(url, path, etag, data, new Runnable() {
                @Override
                public void run() {
                    postDispatchFailed(url, path);
                }
            });
        } else {
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postLoadedNotice(url, path);
                }
            });
        }

        // Runs right after storeFile is called, whether or not storing later succeeds, so a new
        // request can start.
        downloader.removeQuery(url);
    }

    @Override
    public void onMessage(String message) {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postLoadedAfterError(url, path);
            }
        });
        // A message ending in 404 keeps the URL blocked; any other message releases it so a later
        // request retries.
        if (StringUtils.notNull(message).endsWith("404")) {
            downloader.putQueryStatus(url, BaseRemoteFileDownloader.RunningQueryStatus.ERROR_404);
        } else {
            // failed, retry later (on demand)
            downloader.removeQuery(url);
        }
    }

    private void postDispatchFailed(final String dest, final String url) {
        BaseTwsPlatform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchFailedLater(dest, url);
            }
        });
    }

    private void postLoadedNotice(final String dest, final String url) {
        dispatchLoaded(dest, url);
    }

    private void postLoadedAfterError(final String dest, final String url) {
        dispatchLoaded(dest, url);
    }

    private void dispatchLoaded(String dest, String url) {
        downloader.notifyLoaded(dest, url);
    }

    private void dispatchFailedLater(String dest, String url) {
        downloader.notifyFailed(dest, url);
    }
}
