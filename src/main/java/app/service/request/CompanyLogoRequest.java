/*
 * Fetches a company logo with SSO credentials and delivers it as a Bitmap. The response stream is
 * decoded, scaled by parameters parsed from the request's service name, and re-encoded as PNG in
 * Base64. onResult then passes the result to applySsoParams, which removes the SSO listener,
 * decodes the Base64 back into a Bitmap and calls the callback with the image or with an error.
 */
package app.service.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.request.AbstractSsoRequest;
import app.request.HttpRequestExecutorProvider;

import app.http2.BaseHttpResult;
import app.http2.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import utils.CommonUtils2;
import utils.StringCallback;

public class CompanyLogoRequest extends BaseSsoImageRequest {

    public CompanyLogoRequest(String symbol, StringCallback callback) {
        // The symbol argument becomes the service name, which getRequestUrl returns for scaling.
        super("CompanyLogoImageRequest", symbol, AbstractSsoRequest.buildDefaultHeaders(), null, new CallbackDelegate(callback), HttpRequestExecutorProvider.RequestType.COMPANY_LOGO);
    }

    public static String getRequestUrl(CompanyLogoRequest request) {
        return request.getServiceName();
    }

    @Override
    public HttpCallback buildRequest(final StringCallback cb) {
        return new SsoAuthCallback("CompanyLogoMetadataSSOCallback", cb, this) {

            @Override
            public boolean isRetryable() {
                return true;
            }

            @Override
            public void onResult(Object result) {
                applySsoParams((BaseHttpResult) result);
            }

            @Override
            public String parseResponse(InputStream is) {
                Bitmap image = BitmapFactory.decodeStream(is);
                if (image != null) {
                    // ssoListener is this request, passed as the third constructor argument.
                    Bitmap scaled = ImageScaler.scaleBitmap(image, ImageScaler.parseScaleUrl(CompanyLogoRequest.getRequestUrl((CompanyLogoRequest) ssoListener)));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    return Base64.encodeToString(byteArray, Base64.DEFAULT);
                } else {
                    CommonUtils2.logError("CompanyLogoImageSSOCallback: cannot encode bitmap image, InputStream=" + is);
                    // A failed decode is logged and returns an empty string instead of throwing.
                    return "";
                }
            }

            @Override
            public void applySsoParams(final BaseHttpResult result) {
                // The base call first removes the SSO listener, whatever the outcome below.
                super.applySsoParams(result);
                String base64 = result.getSecondString();
                try {
                    byte[] logoBytes = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                    if (image != null) {
                        callback.onResult(image);
                    } else {
                        callback.onError2("CompanyLogoImageSSOCallback: Service response error, bitmap is null. Service response: " + base64);
                    }
                } catch (Exception e) {
                    CommonUtils2.logErrorWithCause(e.getMessage(), e);
                    callback.onError2("CompanyLogoImageSSOCallback: Service response (" + base64 + ") processing error: " + e.getMessage());
                }
            }
        };
    }
}
