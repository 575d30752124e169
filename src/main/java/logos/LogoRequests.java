package logos;

import android.content.Context;
import android.graphics.Bitmap;

import app.logging.StringUtils;
import app.service.request.SsoAuthImageLoader;

import utils.StringCallback;

/**
 * Fetches the logo of an IA partition (its manager's logo) through the SSO image loader, which
 * keeps downloaded images cached.
 */
public final class LogoRequests {

    public static final LogoRequests requester = new LogoRequests();

    private LogoRequests() {
    }

    /**
     * A loaded logo: the id (the logo's address) it was asked by and the image.
     */
    public static final class LogoResult {
        private final String logoId;
        private final Bitmap logoData;

        public LogoResult(String logoId, Bitmap logoData) {
            this.logoId = logoId;
            this.logoData = logoData;
        }

        public String getLogoId() {
            return logoId;
        }

        public Bitmap getLogoData() {
            return logoData;
        }
    }

    /**
     * The result or the failure goes to the callback on the main thread; an empty id fails at once.
     */
    public void requestLogo(Context context, final String logoId, final StringCallback callback) {
        if (StringUtils.isEmpty(logoId)) {
            callback.onError2("no logo id");
            return;
        }
        SsoAuthImageLoader.getInstance().loadBitmap(logoId, bitmap -> {
            if (bitmap != null) {
                callback.onResult(new LogoResult(logoId, bitmap));
            } else {
                callback.onError2("logo not available: " + logoId);
            }
        });
    }
}
