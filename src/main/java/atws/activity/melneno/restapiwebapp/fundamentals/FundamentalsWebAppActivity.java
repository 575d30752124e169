/*
 * Toolbar activity for the fundamentals web app. createIntent fills a copy of the FUNDAMENTALS
 * descriptor's parameters and launches this activity as transparent, and createMainFragment passes
 * those intent extras to the fragment. When a REFRESH_WEB_APP result returns, the activity asks
 * the web app to refresh and reports refreshResultCode to its own caller.
 */
package atws.activity.melneno.restapiwebapp.fundamentals;

import android.content.Context;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.web.WebAppParams;

import utils.CommonUtils2;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppName;

public class FundamentalsWebAppActivity extends RestWebAppToolbarActivity {

    /**
     * Result code set after a refresh request is handled, so the caller knows the web app was
     * refreshed; it is 10 unless reassigned.
     */
    public static int refreshResultCode = 10;

    @Override
    public String getSubscriptionName() {
        return "FundamentalsWebAppActivity";
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    @Override
    public FundamentalsWebAppFragment createMainFragment() {
        FundamentalsWebAppFragment retVal = new FundamentalsWebAppFragment();
        retVal.setArguments(getIntent().getExtras());
        return retVal;
    }

    public static Intent createIntent(Context ctx,
                                      String relativeUrl,
                                      Integer conid,
                                      String widgetsList,
                                      String[] tradingIneligibilityReasons,
                                      String title,
                                      String from,
                                      String extraParamsFormatted) {
        // Returns null when no FUNDAMENTALS descriptor is registered, so callers must check the
        // intent before starting it.
        RestWebAppDescriptor descriptor = RestWebAppDescriptor.byName(RestWebAppName.FUNDAMENTALS);
        if (descriptor != null) {
            // Filled on a clone of the descriptor's config, so the setters leave the registered
            // config untouched.
            WebAppParams data = descriptor.getConfig().clone()
                    .setRelUrl(relativeUrl)
                    .setConid(conid)
                    .setTitle(title)
                    .setFrom(from)
                    .setWidgetsList(widgetsList)
                    .setTradingIneligibilityReasons(tradingIneligibilityReasons)
                    .setExtraParamsFormatted(extraParamsFormatted);

            Intent intent = new Intent(ctx, FundamentalsWebAppActivity.class);
            intent.putExtra("atws.activity.webapp.url.data", data);
            intent.putExtra("atws.activity.transparent", true);
            return intent;
        }
        return null;
    }

    @Override
    public void onActivityResultGuarded2(int requestCode, int resultCode, Intent data) {
        // Only REFRESH_WEB_APP results are handled here; every other request code goes to the
        // superclass.
        if (requestCode == ActivityRequestCodes.REFRESH_WEB_APP) {
            FundamentalsWebAppFragment webAppFragment  = (FundamentalsWebAppFragment) getMainFragment();
            if (webAppFragment != null) {
                // The refresh is sent to the web app as a JSON message rather than by reloading
                // the page.
                webAppFragment.sendJsonMessage("{\"action\":\"refresh\"}");
                setResult(refreshResultCode);
            } else {
                CommonUtils2.logError("FundamentalsWebAppActivity.onActivityResultGuarded fragment not found. Can't refresh webapp");
            }
        } else {
            super.onActivityResultGuarded2(requestCode, resultCode, data);
        }
    }
}
