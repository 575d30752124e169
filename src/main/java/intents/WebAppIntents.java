package intents;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;

/**
 * Intents of the web app screens opened from other screens.
 */
public class WebAppIntents {
    private static final WebAppIntents INSTANCE = new WebAppIntents();

    public static WebAppIntents instance() {
        return INSTANCE;
    }

    /**
     * The fundamentals web app at the "more" address of a contract details section; null when the
     * FUNDAMENTALS descriptor is missing.
     */
    public Intent createSectionIntent(Context context, String relUrl, Integer conid, String contractDescription,
                                      String[] tradingIneligibilityReasons, String title, String from, String extraParams) {
        String screenTitle = title != null ? title : contractDescription;
        return FundamentalsWebAppActivity.createIntent(context, relUrl, conid, null, tradingIneligibilityReasons, screenTitle, from, extraParams);
    }
}
