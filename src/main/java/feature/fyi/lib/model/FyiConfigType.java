package feature.fyi.lib.model;

import atws.app.R;

import resources.StringResources;

/**
 * A kind of FYI notification that the user can turn on or off; the code is what the FYI
 * configuration messages carry, the text what the screens show to offer it.
 */
public enum FyiConfigType {
    TRADE_NOTIFICATIONS("TN", R.string.TRADE_PUSH_NOTIFICATIONS_IMPACT_BANNER);

    private final String code;
    private final int textResId;

    FyiConfigType(String code, int textResId) {
        this.code = code;
        this.textResId = textResId;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String text() {
        return StringResources.getString(textResId);
    }

    public String getText() {
        return text();
    }
}
