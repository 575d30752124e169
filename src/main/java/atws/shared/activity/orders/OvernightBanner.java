package atws.shared.activity.orders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import orders.OrderRulesResponse;

/**
 * The overnight trading banner of an order screen: while the order rules say the contract trades in
 * the overnight session, the banner layout is shown in the screen's banner container; otherwise the
 * container is hidden.
 */
public final class OvernightBanner {

    private OvernightBanner() {
    }

    /**
     * Nothing happens without a view or without a banner container in it. The banner is inflated
     * once; later calls only show or hide it.
     */
    public static void update(View view, int layoutId, OrderRulesResponse response) {
        ViewGroup container = view != null ? (ViewGroup) view.findViewById(R.id.overnight_banner_container) : null;
        if (container == null) {
            return;
        }
        boolean overnight = response != null && response.isOvernightEligible();
        if (overnight && container.getChildCount() == 0) {
            LayoutInflater.from(container.getContext()).inflate(layoutId, container, true);
        }
        BaseUIUtil.setVisibleOrGone(container, overnight);
    }
}
