package atws.activity.base;

import messages.PageConfig;
import notices.DirectDebitAccount;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.base.BaseSubscription;

import java.util.concurrent.atomic.AtomicInteger;

public interface RequestCodeHost extends NavigationHost {

    default boolean isSwipeEnabled() {
        return true;
    }

    /**
     * Interface fields are implicitly static and final, so one counter is shared by all
     * implementers.
     */
    AtomicInteger requestCodes = new AtomicInteger(0);

    /**
     * Thread-safe, and the first code is 1. After Integer.MAX_VALUE the counter wraps to negative
     * values.
     */
    static int nextRequestCode() {
        return requestCodes.addAndGet(1);
    }

    BaseSubscription.SubscriptionKey getSubscriptionCallbacks();

    void setPageConfig(PageConfig wrapper);

    void onPageConfigMenuClick(View view);

    void showAlert(DirectDebitAccount message);

    default void reconfigure(Intent intent) {
    }

    boolean canGoBack();

    default boolean isRefreshable() {
        return true;
    }

    Context getContext();

    View getRootView();

    default View rootView() {
        return getRootView();
    }

    ViewGroup getSnackbarContainer();

    default boolean isToolbarVisible() {
        return true;
    }

    /**
     * The feedback check of NavigationHost under the names some screens ask it.
     */
    default boolean isFeedbackEnabled() {
        return isFeedbackAllowed();
    }

    default boolean isRsyncOn() {
        return isFeedbackAllowed();
    }

    /**
     * A screen showed the feedback icon: the content is refreshed so the icon's click goes to
     * feedback (see BaseFragmentLogic.updateFeedbackViews).
     */
    default void onFeedbackIconShown() {
        refreshContent();
    }

}
