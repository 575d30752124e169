package atws.activity.base;

import app.nav.ActivityDialogs;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.VisibilityTextView;
import atws.shared.util.BaseUIUtil;

import control.AppType;

import java.util.ArrayList;
import java.util.List;

public interface ToolbarHelper {

    List findToolbarItems(String itemId);

    void clearToolbar();

    List loadItems(int root, int tools, int wizard, int sub, int search, int pages, String search_hint);

    default List<View> loadItemsByKey(int pages, int sub, String search_hint) {
        return null;
    }

    /**
     * Adds a tool button with this image, id and tag to the toolbars (loadItemsByKey) and returns
     * the added views.
     */
    @SuppressWarnings("unchecked")
    default List<View> addToolbarToolView(int imageResId, int idRes, String tag) {
        return loadItemsByKey(imageResId, idRes, tag);
    }

    /**
     * Every item must be a TwsToolbar, or the loop cast throws.
     */
    static void applyToolbarState(List items, Activity activity, BaseFragmentHost host) {
        Fragment fragment = host.getFragment4();
        // A hidden fragment keeps its toolbar untouched.
        if (fragment.isHidden()) {
            return; // do not reload hidden fragments
        }

        // Computed once and used for both the options menu and the feedback button, which never
        // appear together.
        boolean menu = host.isNavigationEnabled() && ActivityDialogs.isConfigMenuActivity(activity);

        View decorView = activity.getWindow().getDecorView();
        VisibilityTextView.setTargetVisibility(decorView, menu);

        for (TwsToolbar item : (List<TwsToolbar>) items) {
            View view = item.getNotificationView();
            if (view != null) {
                BaseUIUtil.setVisibleOrGone(view, host.isFeedbackHidden());
                view.requestLayout();
            }

            boolean visible = host.isSearchVisible();

            View search = item.getSearchView();
            if (search != null) {
                BaseUIUtil.setVisibleOrGone(search, visible);
            }

            // In MINI search mode the title is clickable only while the search view is visible.
            if (item.getSearchDefault() == TwsToolbar.SearchDefault.MINI) {
                View titleView = item.getTitleView();
                if (titleView != null) {
                    titleView.setClickable(visible);
                }
            }

            View config = item.getOptionsMenuView();
            if (config != null) {
                BaseUIUtil.setVisibleOrGone(config, menu);
            }

            View feedback = item.getFeedbackView();
            // In the impact app type the feedback view is left as it is.
            if (!AppType.impact() && feedback != null) {

                boolean canShowFeedback = (!menu &&
                        host.isDeviceAllowed() &&
                        activity instanceof NavigationHost
                        && ((NavigationHost) activity).isFeedbackAllowed());
                BaseUIUtil.setVisibleOrGone(feedback, canShowFeedback);
            }

            TwsToolbar.NavDefaultDrawable drawable = host.getNavDrawable(item);

            // A null drawable keeps the toolbar's existing navigation type.
            if (drawable != null) {
                item.setNavigationType(drawable);
            }

            item.requestLayout();
        }
    }

    default void onMenuChanged(int pos) {
    }

    List getItemsForPage(int position);

    /**
     * The views of the toolbars with this id (getItemsForPage) or this tag (findToolbarItems).
     */
    @SuppressWarnings("unchecked")
    default List<View> findViewInToolbar(int id) {
        return (List<View>) getItemsForPage(id);
    }

    @SuppressWarnings("unchecked")
    default List<View> findViewInToolbar(String tag) {
        return (List<View>) findToolbarItems(tag);
    }

    void setNavDrawable(TwsToolbar.NavDefaultDrawable drawable);

    default void setNavigationDrawable(TwsToolbar.NavDefaultDrawable drawable) {
        setNavDrawable(drawable);
    }

    /**
     * Shows or hides the secondary views of the toolbars (View.VISIBLE, View.GONE, ...).
     */
    void setSecondaryViewsVisibility(int visibility);

    void setHeader(String header, int icid);

    /**
     * The header with the title and a subtitle; without a subtitle view only the title shows.
     */
    default void setHeader(String header, String subtitle) {
        setHeader(header, 0);
    }

    /**
     * The header with the title, with a back arrow or without (the screen sets its navigation
     * icon itself): the title goes to the screen's toolbar.
     */
    default void setHeader(String header, boolean backVisible) {
        setHeader(header, (String) null);
    }

    default List createItems(int search_hint, int wizard, int pages, int root, int tools, int sub, String search_hint1) {
        return new ArrayList<>();
    }

    default void onSearchChanged(String text) {
    }

    default void onSearchReset() {
    }

}
