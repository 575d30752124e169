/*
 * Fetches an image through a CompanyLogoRequest, which is handed to
 * RestWebAppSsoParamsMgr.requestParams with the app context and an SSO type, and reports it as PNG
 * bytes to the downloader's callback. It offers no etag checks: isEtagSupported returns false and
 * sendEtagRequest2 throws.
 */
package ixrivik;

import app.callback.CallbackHolder;

import app.nav.AppFacade;

import app.service.request.CompanyLogoRequest;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.StringCallback;

public class SsoAuthDownloadAgent implements BaseRemoteFileDownloader.DownloadAgent {

    @Override
    public boolean isEtagSupported() {
        return false;
    }

    @Override
    public void sendEtagRequest2(String url, String etag, CallbackHolder.Callback callback) {
        throw new UnsupportedOperationException("SSOAuthDownloadAgent does not support sendEtagRequest()");
    }

    @Override
    public void downloadImage(String url, final CallbackHolder.Callback callback) {
        CompanyLogoRequest req = new CompanyLogoRequest(url, new StringCallback() {
            @Override
            public void onError2(String error) {
                CommonUtils2.logError("SSOAuthDownloadAgent: Company Logo image request failed. Reason: " + error);
                // Errors reach the callback as a message, so FileLoadCallback treats one ending in
                // 404 as a missing file.
                callback.onMessage(error);
            }

            @Override
            public void onResult(Object result) {
                handleBitmap((Bitmap) result);
            }

            public void handleBitmap(Bitmap image) {
                CommonUtils2.logDebug("SSOAuthDownloadAgent: Company Logo image request successful. Result: " + image);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Re-encodes the decoded bitmap as PNG, a lossless format, so the quality argument
                // does not change the bytes.
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                // The etag passed on is the bitmap's hash code as decimal text, not a value from
                // the server.
                callback.onData(data, "image/png", Integer.toString(image.hashCode()));
            }
        });

        RestWebAppSsoParamsMgr.requestParams(AppFacade.getInstance().getContext(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, req);
    }
}
