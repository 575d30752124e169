package atws.shared.activity.orders;

import atws.activity.base.BaseActivity;

/**
 * The post-trade screen as the order actions started from it see it: the activity they run in.
 */
public interface PostTradeOrderHost {

    BaseActivity getBaseActivity();

    /** The activity the actions start from: the hosting screen's unless the screen is hosted elsewhere. */
    default BaseActivity getActivity2() {
        return getBaseActivity();
    }
}
