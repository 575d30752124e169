/*
 * Host activity for the close-currencies screen: start() launches it for a result with an order
 * origin extra. The activity uses a coordinator layout and its own title layout, and its main
 * fragment is a CloseCurrenciesFragment built with the launching intent's extras as arguments.
 */
package atws.activity.converter;

import app.currency.OrderSubmitActivity;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.util.ActivityRequestCodes;

/**
 * Activity to provide UI to close all non-base currencies
 */
public class CloseCurrenciesActivity extends OrderSubmitActivity {
    public static void start(BaseActivity parent, String orderOrigin) {
        // Nothing is started when isSameActivity reports that the parent already is this activity.
        if (ActivityCollapser.isSameActivity(parent, CloseCurrenciesActivity.class)) {
            return;
        }
        Intent i = new Intent(parent, CloseCurrenciesActivity.class);
        // CloseCurrenciesFragment later reads this extra from its arguments and passes it on to
        // the bottom sheet.
        i.putExtra("atws.act.contractdetails.orderOrigin", orderOrigin);
        RoRwSwitchLogic.startActivityForIntent(parent, i, ActivityRequestCodes.CURRENCY_CONVERSION);
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The container type has to be set before super.onCreateContent builds the content.
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateContent(savedInstanceState);
    }

    @Override
    public CloseCurrenciesFragment createMainFragment() {
        CloseCurrenciesFragment fragment = new CloseCurrenciesFragment();
        // Passing the intent extras as arguments is how the order origin reaches the fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public String getSubscriptionName() {
        return "CloseCurrenciesActivity";
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_close_currencies;
    }
}
