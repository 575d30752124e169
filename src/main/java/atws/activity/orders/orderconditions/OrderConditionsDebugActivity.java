/*
 * Hosts the order conditions debug fragment, which is built through its companion's newInstance.
 * The navigation button acts as back, and the screen reports a fixed subscription name.
 */
package atws.activity.orders.orderconditions;

import android.view.View;

import atws.activity.base.FragmentHostActivity;

public final class OrderConditionsDebugActivity extends FragmentHostActivity {

    @Override
    public String getSubscriptionName() {
        return "OrderConditionsDebugActivity";
    }

    @Override
    public void onNavMenuClick(View navBackButton) {
        onBackPressed();
    }

    @Override
    public OrderConditionsDebugFragment createMainFragment() {
        return OrderConditionsDebugFragment.Companion.newInstance();
    }
}
