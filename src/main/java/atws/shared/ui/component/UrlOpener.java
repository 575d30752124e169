/*
 * Opens a URL or document through BaseUIUtil; when that call reports failure, a long toast with
 * the cannot-open message is shown and the URL is written to the error log.
 */
package atws.shared.ui.component;

import app.resources.StringIds;

import android.content.Context;
import android.widget.Toast;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public abstract class UrlOpener {

    public static void openUrl(Context context, String url) {
        if (!BaseUIUtil.openLinkOrDocument(context, url)) {
            showUrlError(context, url);
        }
    }

    public static void showUrlError(Context context, String url) {
        Toast.makeText(context, StringIds.cannotOpenUrl, Toast.LENGTH_LONG).show();
        CommonUtils2.logError(String.format("Failed to open URL %s since no appropriate application found.", url));
    }
}
