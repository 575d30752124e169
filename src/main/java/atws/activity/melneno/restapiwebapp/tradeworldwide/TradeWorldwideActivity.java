/*
 * Opens the Trade Worldwide web app in a toolbar activity with a back arrow as the navigation
 * icon, themeable and tagged for telemetry.
 */
package atws.activity.melneno.restapiwebapp.tradeworldwide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

/**
 * Trade Worldwide platform
 */
public class TradeWorldwideActivity extends RestWebAppToolbarActivity {

    /**
     * The "no_collapse" extra is a string, not a boolean; createMainFragment copies every extra
     * into the fragment's arguments, so the fragment receives it.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TradeWorldwideActivity.class);
        intent.putExtra("no_collapse", "true");
        return intent;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        setNavDrawable(TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public TelemetryAppComponent getTelemetryComponent() {
        return TelemetryAppComponent.TradeWorldwide;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public TradeWorldwideFragment createMainFragment() {
        TradeWorldwideFragment f = new TradeWorldwideFragment();
        // All intent extras become the fragment's arguments, so the fragment sees whatever the
        // caller put on the intent.
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public String getSubscriptionName() {
        return "TradeWorldwideActivity";
    }
}
