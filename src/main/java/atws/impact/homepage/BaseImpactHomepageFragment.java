/*
 * Shared base for homepage fragments that render web-driven content in a scrolling layout with an
 * account chooser. From resume to pause it keeps one Oe2AccountSection per activity toolbar and
 * unregisters them on pause and destroy, so sections exist only while the screen is in the
 * foreground. Once the view is created it registers the parent listener with the event tracker,
 * and for nested-scrolling web views it forwards vertical scroll so a launchpad host can shrink or
 * expand its floating button. Watermark, pull to refresh, search, title and config menu items are
 * turned off or empty, and the account chooser is hidden.
 */
package atws.impact.homepage;

import tracking.EventTracker;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.homepage.disconnect.DisconnectSubscription;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.LaunchpadFabActivity;
import atws.activity.base.IAccountChooserProvider;
import atws.activity.homepage.HomepageFragment;
import atws.app.R;
import atws.shared.account.oe2.Oe2AccountSection;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.NestedScrollingWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public abstract class BaseImpactHomepageFragment extends HomepageFragment<DisconnectSubscription> {

    /**
     * Filled in onResumeGuarded and emptied with listener removal in clearToolbarControllers;
     * being final, the list object itself stays the same while its contents change.
     */
    public final List<Oe2AccountSection> toolbarControllers = new ArrayList<>();

    @SuppressWarnings("squid:MaximumInheritanceDepth")
    @Override
    public boolean shouldShowWatermark() {
        return false;
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return false;
    }

    @Override
    public DisconnectSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // Only the key is used; any extra params are ignored.
        return new DisconnectSubscription(key);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.scrolling_web_driven_layout_with_acc_chooser;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @SuppressWarnings("squid:MaximumInheritanceDepth")
    @Override
    public BaseFragmentActivity.ToolbarBehavior getToolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA;
    }

    @Override
    public boolean isHomeRoot() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here too unregisters any sections still held; after a normal pause the list is
        // already empty and the loop does nothing.
        clearToolbarControllers();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Starting from an empty list prevents sections from an earlier resume being added twice.
        toolbarControllers.clear();

        final BaseActivity activity = (BaseActivity) getActivity();
        // getActivity() is null once the fragment is detached, in which case no sections are
        // created.
        if (activity != null) {
            for (Object t : activity.getToolbars()) {
                // Each toolbar object is cast to View, so getToolbars must yield views or a
                // ClassCastException is thrown.
                Oe2AccountSection dto = new Oe2AccountSection(activity, (View) t);
                toolbarControllers.add(dto);
            }
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        clearToolbarControllers();
    }

    private void clearToolbarControllers() {
        for (Oe2AccountSection s : toolbarControllers) {
            // Each listener is removed before the list is emptied, otherwise the discarded
            // sections would stay registered.
            s.unregisterListener();
        }
        toolbarControllers.clear();
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void onViewCreatedGuarded(final View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // Registers the parent listener with the shared tracker each time the view is created,
        // after the base setup has run.
        EventTracker.tracker.register(getParentListener());
    }

    @Override
    public void setScrollListener(WebView webView) {
        // Other WebView types get no listener, so scrolling them never changes the floating
        // button.
        if (webView instanceof NestedScrollingWebView) {
            ((NestedScrollingWebView) webView).setOnVerticalScrollChangeListener(y -> onVerticalScroll(webView, y));
        }
    }

    public final void onVerticalScroll(WebView webView, int scrollY) {
        FragmentActivity a = getActivity();
        // Only a LaunchpadFabActivity host reacts; a null or different activity makes the scroll a
        // no-op.
        if (a instanceof LaunchpadFabActivity) {
            ((LaunchpadFabActivity) a).shrinkExpandFab(webView);
        }
    }

    @Override
    public List getConfigMenuItems() {
        // A new empty list on each call, so no config menu items appear and callers may modify the
        // result.
        return new ArrayList<>();
    }

    @Override
    public String getScreenName() {
        return "Homepage";
    }

    @Override
    public IAccountChooserProvider.AccountChoicerMode getAccountChooserMode() {
        return IAccountChooserProvider.AccountChoicerMode.HIDE;
    }
}
