/*
 * Opens the web-driven trading settings screen. The static helpers build an Intent with an
 * optional exchange, OPIM flag and title as extras, and start it through RoRwSwitchLogic. The
 * activity uses the title extra for its header and hands all extras to TradingSettingsFragment as
 * its arguments.
 */
package atws.activity.trades;

import app.logging.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.melneno.WebDrivenActivity;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.util.BaseUIUtil;

public class TradingSettingsActivity extends WebDrivenActivity {

    public static Intent buildIntentFromUri(final Activity activity, final Uri activityUri) {
        String exchange = null;
        boolean isIntent = false;
        if (activityUri != null) {
            // Exchange comes from the CEX query parameter, and the flag from OPIM. parseBoolean
            // returns true only for "true", ignoring case, and false for a missing value; a null
            // URI gives a null exchange and false.
            exchange = activityUri.getQueryParameter("CEX");
            final String boolAsString = activityUri.getQueryParameter("OPIM");
            isIntent = Boolean.parseBoolean(boolAsString);
        }
        return buildIntent(activity, exchange, isIntent);
    }

    public static Intent buildIntent(final Activity activity, final String conidExchange, boolean isOpim) {
        // A null activity gives a null intent; the title helpers check for this before adding
        // their extra.
        if (activity == null) {
            return null;
        }
        final Intent intent = new Intent(activity, TradingSettingsActivity.class);
        Bundle bundle = null;
        // The bundle is created only when an extra is needed, so with no exchange and no flag the
        // intent carries no extras and the fragment receives null arguments.
        if (StringUtils.isNotEmpty(conidExchange)) {
            bundle = new Bundle();
            bundle.putString("atws.activity.conidExchange", conidExchange);
        }
        if (isOpim) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("atws.activity.trading.settings.oppisim", true);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    public static void startDecisionMaker(BaseActivity activity, int requestCode) {
        // Uses the fixed exchange value "DECISION_MAKER" with the flag off.
        Intent intent = buildIntent(activity, "DECISION_MAKER", false);
        startIntent(activity, intent, requestCode);
    }

    public static void startDeliveryIntent(BaseActivity activity) {
        Intent intent = BaseUIUtil.createIntentForClass(activity, DeliveryIntentActivity.class);
        // With these flags, an existing instance of the delivery screen is reused and any
        // activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("open_in_root", false);
        intent.putExtra("no_collapse", "true");
        startIntent(activity, intent, 0);
    }

    public static void startWithTitle(BaseActivity activity, int requestCode, String title) {
        Intent intent = buildIntent(activity, null, false);
        if (intent != null) {
            intent.putExtra("atws.activity.title", title);
        }
        startIntent(activity, intent, requestCode);
    }

    public static void startWithTitle(BaseActivity activity, String title) {
        startWithTitle(activity, 0, title);
    }

    public static void startWithExchange(final BaseActivity activity, final String conidExchange, boolean isOpim, int requestCode) {
        final Intent intent = buildIntent(activity, conidExchange, isOpim);
        startIntent(activity, intent, requestCode);
    }

    public static void startWithExchangeAndTitle(BaseActivity activity, final String conidExchange, boolean isOpim, int requestCode, String title) {
        final Intent intent = buildIntent(activity, conidExchange, isOpim);
        if (intent != null) {
            intent.putExtra("atws.activity.title", title);
        }
        startIntent(activity, intent, requestCode);
    }

    public static void startIntent(BaseActivity activity, Intent intent, int requestCode) {
        // A request code of 0 is passed on as null instead of 0.
        RoRwSwitchLogic.startActivityForIntent(activity, intent, requestCode != 0 ? requestCode : null);
    }


    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        // Uses the title extra when present; otherwise it sets the activity's own title again.
        if (getIntent().hasExtra("atws.activity.title")) {
            setTitle(getIntent().getStringExtra("atws.activity.title"));
        } else {
            setTitle(getTitle());
        }
    }

    @Override
    public TradingSettingsFragment createMainFragment() {
        TradingSettingsFragment f = new TradingSettingsFragment();
        // The same extras become the fragment's arguments, so the keys written by buildIntent are
        // the ones TradingSettingsFragment reads.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean hasNavigationMenu() {
        return false;
    }

    @Override
    public int getHeaderLayoutRes() {
        return atws.app.R.layout.window_title_nofeedback_back_multiline;
    }

    @Override
    public boolean isFeedbackAllowed() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "TradingSettingsActivity";
    }
}
