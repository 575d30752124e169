/*
 * Sends etag checks and file fetches through RemoteFileRequests and reports etag support, so the
 * downloader's conditional check path works with it; the file request passes null as its first
 * argument.
 */
package ixrivik;

import app.callback.CallbackHolder;

import app.request.RemoteFileRequests;

public class DefaultDownloadAgent implements BaseRemoteFileDownloader.DownloadAgent {

    @Override
    public boolean isEtagSupported() {
        return true;
    }

    @Override
    public void sendEtagRequest2(String url, String etag, CallbackHolder.Callback callback) {
        RemoteFileRequests.sendEtagRequest(url, etag, callback);
    }

    @Override
    public void downloadImage(String url, CallbackHolder.Callback callback) {
        RemoteFileRequests.requestFile(null, url, callback);
    }
}
