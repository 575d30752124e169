/*
 * Forwards a link URL from a help-link callback to the shared BaseClient instance: onResult casts
 * the callback data to a String and handleUrl passes it to sendSso.
 */
package atws.activity.orders;

import atws.shared.app.BaseClient;
import atws.shared.util.LinksUtils;

public class LinkHandler extends LinksUtils.UnsupportedUrlHandler {

    private final MidPriceHelpBottomSheet sheet;

    public LinkHandler(MidPriceHelpBottomSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onResult(Object data) {
        handleUrl((String) data);
    }

    public void handleUrl(String url) {
        final BaseClient app = BaseClient.getInstance();
        app.sendSso(url);
    }

}
