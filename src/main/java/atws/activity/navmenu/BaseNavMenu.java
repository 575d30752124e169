/*
 * Builds and runs a navigation drawer. The constructor inflates a DrawerLayout from the subclass's
 * layout id and puts the activity's root view into its content frame. It then wires a RecyclerView
 * to a NavMenuItemsAdapter, which is filled from the subclass's createMenuItems. Clicks go from
 * the adapter listeners into handleMenuClick, navigateOnReady or handleTwoFactorAction. Most of
 * these paths turn off state saving on the drawer and close it before handing off to
 * NavMenuHandler. The building flag links buildMenuItems to the asynchronous ads-link callback,
 * which decides whether to append to the list being built or to reload the whole menu.
 */
package atws.activity.navmenu;

import resources.StringResources;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.graphics.Insets;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPreAuthActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.app.R;
import atws.impact.account.AccountMetricsBottomSheetDialogFragment;
import atws.impact.account.details.AccountDetailsActivity;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.BaseUIUtil;

import app.sso.SsoAuthenticator;

import control.Control;
import control.LinksCache;

import lorvavia.platform.LorvaViaAuthRegistry;

import links.LinkAvailabilityListener;

import app.impact.menu.BasicMenuItem;
import app.impact.menu.MenuItemBasicHolder;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import melneno.RestWebAppName;

public abstract class BaseNavMenu extends NavMenuHandler {
    /**
     * Inflated in the constructor from getLayoutId(). It holds both the content frame for the
     * activity's view and the menu panel, so every drawer helper here acts on it.
     */
    public final DrawerLayout drawerLayout;
    /**
     * Created in setupRecyclerView during construction; refresh still checks it for null before
     * reloading.
     */
    public NavMenuItemsAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * The drawer panel found by nav_menu_constraint_layout. The drawer listener compares the
     * sliding view with it so that only this panel triggers refreshes.
     */
    public View menuView;
    /**
     * True only while buildMenuItems is running createMenuItems. addAdsItems reads it to decide
     * between appending an item and calling refresh().
     */
    public boolean building;
    /**
     * Makes sure the left inset widens menuView at most once. It is never reset, so later insets
     * with a different left value do not change the width again.
     */
    public Boolean leftInsetApplied = false;

    public BaseNavMenu(View root, BaseActivity activity) {
        this(root, activity, null);
    }

    /**
     * getLayoutId and createMenuItems (through attachView and setupRecyclerView) run inside this
     * constructor, before a subclass's own field initializers. Their implementations can therefore
     * rely only on state set up by this class or its superclass.
     */
    public BaseNavMenu(View root, BaseActivity activity, ViewGroup.LayoutParams layoutParams) {
        super(activity, true);
        drawerLayout = (DrawerLayout) activity.getLayoutInflater().inflate(getLayoutId(), null);
        attachView(root, activity, layoutParams);
    }

    /**
     * Hook called last in setupRecyclerView, after the adapter, its listeners and the drawer
     * listener are in place; the default does nothing.
     */
    public void onRecyclerViewReady(Context context, RecyclerView recyclerView) {
    }

    public void notifyItemChanged(NavMenuItem navMenuItem) {
        notifyItemChanged(navMenuItem, null);
    }

    /**
     * Notifying the adapter while RecyclerView is computing a layout makes RecyclerView throw, so
     * such calls are dropped rather than deferred. Items the adapter does not hold (position -1)
     * are ignored. A non-null unit is passed as a payload for a partial rebind.
     */
    public void notifyItemChanged(NavMenuItem navMenuItem, Unit unit) {
        if (recyclerView.isComputingLayout()) {
            return;
        }
        int position = adapter.getPositionOf(navMenuItem);
        if (position == -1) {
            return;
        }
        if (unit != null) {
            adapter.notifyItemChanged(position, unit);
        } else {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Animates the view's background toward the theme accent color at alpha 51 of 255 (about 20%).
     * With repeatCount 1 and REVERSE the animation plays forward once and back once, each leg
     * lasting config_longAnimTime.
     */
    public final void flashBackground(final View view) {
        int accentColor = BaseUIUtil.getThemeColorForView(view, R.attr.colorAccent);
        int alphaColorHighlighter = Color.argb(51,
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor));
        ObjectAnimator animator = ObjectAnimator.ofArgb(
                view, "BackgroundColor", alphaColorHighlighter);
        final DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animator.setInterpolator(interpolator);
        animator.setDuration(
                view.getResources().getInteger(android.R.integer.config_longAnimTime));
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    /**
     * Selects the target row and scrolls to it, then scrolls further so its children come into
     * view. A one-shot scroll listener flashes the last child's row once RecyclerView has bound a
     * view holder for it. A null target, or one the adapter does not contain, does nothing.
     */
    public void scrollToItem(final NavMenuItem target) {
        if (target == null) {
            return;
        }
        int position = adapter.getPositionOf(target);
        if (position != -1) {
            recyclerView.smoothScrollToPosition(position);
            if (!adapter.isSelected(position)) {
                adapter.setSelectedPositions(position);
            }
            // Last child of the target, e.g. a group at position 4 with 3 children gives
            // targetPosition 7; with no children this is the group row itself.
            final int targetPosition = position + target.getChildCount();
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    RecyclerView.ViewHolder viewHolder =
                            recyclerView.findViewHolderForAdapterPosition(targetPosition);
                    if (viewHolder != null) {
                        flashBackground(viewHolder.itemView);
                        // Removing the listener right after the first flash keeps later scrolls
                        // from flashing the row again.
                        recyclerView.removeOnScrollListener(this);
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.smoothScrollToPosition(targetPosition);
        }
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            if (recyclerView.isComputingLayout()) {
                recyclerView.post(this::reloadMenuItems);
            } else {
                reloadMenuItems();
            }
        }
    }

    /**
     * Rebuilds with cleanupStorageOnDemand set to true, while the first fill in setupRecyclerView
     * passes false.
     */
    public final void reloadMenuItems() {
        adapter.setItems(buildMenuItems(activity, true));
    }

    public void refreshList() {
        notifyAdapterChanged();
    }

    @Override
    public void navigateOnReady(NavMenuItem2 item) {
        if (item.getSsoServer() != null ||
                item.getActivityClass() != null ||
                item.getIntent() != null ||
                item.getLinksDescriptor() != null ||
                item.getOnClick() != null ||
                item.getTrailingInfo() != null ||
                item.getOnClick() != null) {
            // Turning off state saving keeps the drawer's open state from being saved and restored
            // with the activity while navigation is under way.
            drawerLayout.setSaveEnabled(false);
            closeDrawerIfOpen();
            super.navigateOnReady(item);
        }
    }

    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The top and bottom spacer views take the height of the matching system inset and are hidden
     * when it is zero. Padding goes on the leading side only, e.g. insets left 30, top 24, bottom
     * 48 in LTR give padding (30, 24, 0, 48) and widen menuView by 30 on the first call.
     */
    public void applyInsets(@NonNull Insets insets) {
        View topInsetView = menuView.findViewById(R.id.top_rollout_view);
        if (topInsetView != null) {
            ViewGroup.LayoutParams layoutParams = topInsetView.getLayoutParams();
            layoutParams.height = insets.top;
            topInsetView.setLayoutParams(layoutParams);
            BaseUIUtil.setVisibleOrGone(topInsetView, insets.top > 0);
        }

        View bottomInsetView = menuView.findViewById(R.id.bottom_rollout_view);
        if (bottomInsetView != null) {
            ViewGroup.LayoutParams layoutParams = bottomInsetView.getLayoutParams();
            layoutParams.height = insets.bottom;
            bottomInsetView.setLayoutParams(layoutParams);
            BaseUIUtil.setVisibleOrGone(bottomInsetView, insets.bottom > 0);
        }

        if (insets.left > 0 && !leftInsetApplied) {
            menuView.getLayoutParams().width += insets.left;
            leftInsetApplied = true;
        }
        if (!BaseUIUtil.isRtlLayout()) {
            recyclerView.setPadding(insets.left, insets.top, 0, insets.bottom);
        } else {
            recyclerView.setPadding(0, insets.top, insets.right, insets.bottom);
        }
    }

    @Override
    public void onShow() {
        // Adapter resources are released before the superclass shows the menu.
        adapter.releaseAll();
        super.onShow();
    }

    public abstract void subscribeUpdates();

    public abstract void unsubscribeUpdates();

    public void openDrawer() {
        // Only the START-gravity drawer is handled; the check avoids reopening a drawer that is
        // already open.
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    public void addAdsItems(final List<NavMenuItem> items) {
        // In paper mode no ads item is ever requested or added.
        if (Control.isPaperMode()) {
            return;
        }
        LinkAvailabilityListener linkAvailabilityListener = new LinkAvailabilityListener() {
            @Override
            public void onLinksReceived(final Map links) {
                // The callback may arrive off the UI thread, so list changes and refreshes are
                // moved onto it.
                BaseUIUtil.runOnUiThread(() -> addAdsItem(links, items));
            }

            public final void addAdsItem(final Map links, final List<NavMenuItem> items) {
                if (LinksCache.findLinkForApp(RestWebAppName.ADS_MANAGER, links) != null) {
                    // During a build the ADS group is appended to the list createMenuItems is
                    // producing. After the build, refresh() rebuilds the menu so the new link can
                    // take effect.
                    if (building) {
                        items.add(new NavMenuGroupItem(NavMenuItem.Type.ADS, null));
                    } else {
                        BaseNavMenu.this.refresh();
                    }
                }
            }

            @Override
            public void onLinksFailed(String errorMessage) {
                CommonUtils2.logError("TwsNavigationDrawer failed to load ads link data: " + errorMessage);
            }
        };
        // If the links fail, only an error is logged and the menu stays as it is.
        LinksCache.getInstance().requestLinksForApp(RestWebAppName.ADS_MANAGER, linkAvailabilityListener);
    }

    @Override
    public void showMessage(String msg) {
        // The drawer is closed and excluded from state saving before the message is shown, as on
        // the navigation paths.
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        super.showMessage(msg);
    }

    @Override
    public boolean isHandled(String msg) {
        return false;
    }

    /**
     * Returns false without adding anything when the map has no holder for the key. A null type
     * uses BasicMenuItem's single-argument constructor instead of passing a type.
     */
    public boolean addItemWithType(Map<String, MenuItemBasicHolder> holderMap, List<NavMenuItem> items,
                                   String key, NavMenuItem.Type type) {
        MenuItemBasicHolder holder = holderMap.get(key);

        if (holder != null) {
            items.add(type == null ? new BasicMenuItem(holder) : new BasicMenuItem(holder, type));
        } else {
            return false;
        }

        return true;
    }

    public boolean addBasicItem(Map<String, MenuItemBasicHolder> holderMap, List<NavMenuItem> items, String key) {
        return addItemWithType(holderMap, items, key, null);
    }

    /**
     * Wraps the mapped item in a BASIC_TWS group item; a missing or null mapping adds nothing and
     * returns false.
     */
    public boolean addBasicTwsItem(Map<String, NavMenuItem2> itemsMap, List<NavMenuItem> items, String key) {
        NavMenuItem2 item = itemsMap.get(key);
        if (item != null) {
            items.add(
                    new NavMenuGroupItem(NavMenuItem.Type.BASIC_TWS, item)
            );
            return true;
        }
        return false;
    }

    public boolean addPendingTasksItem(Map<String, NavMenuItem2> itemsMap, List<NavMenuItem> items, String key) {
        // Unlike addBasicTwsItem, this checks containsKey, so a key mapped to null still adds a
        // PENDING_TASKS_OPEN_URL item with null data.
        if (itemsMap.containsKey(key)) {
            items.add(
                    new NavMenuGroupItem(NavMenuItem.Type.PENDING_TASKS_OPEN_URL, itemsMap.get(key))
            );
            return true;
        }
        return false;
    }

    /**
     * Collects the actions found in the map, in array order, into a single TOP_ACTIONS group. For
     * example, actions {"A","B"} with only "B" mapped give one group holding B. When none are
     * mapped, no group is added.
     */
    public void addTopActions(Map<String, NavMenuItem2> itemsMap, List<NavMenuItem> items, String[] actions) {
        NavMenuGroupItem topActions = new NavMenuGroupItem(NavMenuItem.Type.TOP_ACTIONS, null);
        for (String a : actions) {
            if (itemsMap.containsKey(a)) {
                topActions.getActionItems().add(itemsMap.get(a));
            }
        }
        if (!topActions.getActionItems().isEmpty()) {
            items.add(topActions);
        }
    }

    /**
     * Builds an EXPANDABLE section titled FEEDBACK whose single child is an EXPANDED group. That
     * group holds whichever of the three feedback items exist, in the fixed key order. A
     * FRIEND_REFERRAL item is added after the section whether or not the section was created.
     */
    public void addFeedbackItems(Map<String, NavMenuItem2> itemsMap, List<NavMenuItem> items) {
        String[] feedbackKeys = {
                "FEEDBACK",
                "IBOT_FEEDBACK",
                "BETA_FEEDBACK"
        };
        List<NavMenuItem2> feedbackMenuItems = new ArrayList<>(feedbackKeys.length);
        for (String key : feedbackKeys) {
            NavMenuItem2 item = itemsMap.get(key);
            if (item != null) {
                feedbackMenuItems.add(item);
            }
        }

        NavMenuGroupItem itemsGroup = null;
        if (!feedbackMenuItems.isEmpty()) {
            itemsGroup = createExpandedItem();
            itemsGroup.getExpandedItems().addAll(feedbackMenuItems);
        }
        NavMenuItem2 referralItem = itemsMap.get("FRIEND_REFERRAL");

        // -1 marks "no section"; it only becomes a real title when at least one feedback item was
        // found.
        int tmpTitle = -1;
        if (itemsGroup != null) {
            tmpTitle = R.string.FEEDBACK;
        }
        if (tmpTitle != -1) {
            NavMenuGroupItem sectionItem = createExpandableItem(tmpTitle);
            sectionItem.getChildItems().add(
                    itemsGroup
            );
            items.add(sectionItem);
        }
        if (referralItem != null) {
            items.add(new NavMenuGroupItem(NavMenuItem.Type.FRIEND_REFERRAL, referralItem));
        }
    }

    /**
     * Returns the section header, not the child created from type, so a caller that needs the
     * child has to read it from getChildItems().
     */
    public NavMenuItem addExpandableSection(List<NavMenuItem> items, @StringRes int titleId, NavMenuItem.Type type) {
        NavMenuGroupItem mainItem = createExpandableItem(titleId);
        NavMenuGroupItem returnItem = createItem(type);
        mainItem.getChildItems().add(returnItem);
        items.add(mainItem);
        return mainItem;
    }

    public final void attachView(View view, BaseActivity activity, ViewGroup.LayoutParams layoutParams) {
        // The activity's content goes into content_frame. The menu is built only after that, so
        // the drawer already holds the content when setupRecyclerView runs.
        FrameLayout frameLayout = drawerLayout.findViewById(R.id.content_frame);
        if (layoutParams != null) {
            frameLayout.addView(view, layoutParams);
        } else {
            frameLayout.addView(view);
        }
        setupRecyclerView(activity);
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerLayout.addDrawerListener(listener);
    }

    public void closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    public NavMenuGroupItem createExpandableItem(int title) {
        // The title resource is resolved to a string at creation time.
        return createItemWithId(NavMenuItem.Type.EXPANDABLE, StringResources.getString(title));
    }

    public final NavMenuGroupItem createExpandedItem() {
        return createItem(NavMenuItem.Type.EXPANDED);
    }

    public final NavMenuGroupItem createItem(NavMenuItem.Type type) {
        return createItemWithId(type, null);
    }

    /**
     * Every group item built this way gets a NavMenuItem2 with only the title and fixed
     * placeholder arguments, so it carries no navigation target of its own.
     */
    public final NavMenuGroupItem createItemWithId(NavMenuItem.Type type, String title) {
        final NavMenuItem2 item = new NavMenuItem2(title, null,
                null, null,
                null, null,
                null, "NULL", null, null);
        return new NavMenuGroupItem(type, item);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Sets building around createMenuItems so that ads-link callbacks running during the build
     * append to the list instead of triggering refresh.
     */
    public List<NavMenuItem> buildMenuItems(Activity activity, boolean cleanupStorageOnDemand) {
        building = true;
        List<NavMenuItem> list = createMenuItems(activity, cleanupStorageOnDemand);
        building = false;
        return list;
    }

    public abstract List<NavMenuItem> createMenuItems(Activity activity, boolean cleanupStorageOnDemand);

    /**
     * Order matters here. The views are looked up first, the adapter is filled before it is
     * attached, and the drawer listener and onRecyclerViewReady come last, once adapter is
     * non-null.
     */
    public final void setupRecyclerView(@NonNull BaseActivity activity) {
        // The layout from getLayoutId must contain content_frame and nav_menu_constraint_layout
        // with nav_menu_recycler_view inside, or the lookups here and in attachView return null.
        menuView = drawerLayout.findViewById(R.id.nav_menu_constraint_layout);
        recyclerView = menuView.findViewById(R.id.nav_menu_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new NavMenuItemsAdapter(
                LayoutInflater.from(recyclerView.getContext()), activity, this);
        adapter.setItems(buildMenuItems(activity, false));
        adapter.setListener2(new NavMenuItemsAdapter.NavMenuListener() {
            @Override
            public void onItemClick(Object item) {
                // The adapter is expected to pass a NavMenuItem2 here; any other object would fail
                // this cast.
                NavMenuItem2 menuItem2 = (NavMenuItem2) item;
                navigateOnReady(menuItem2);
            }

            @Override
            public void onOpenUrl(String message) {
                BaseNavMenu.this.showMessage(message);
            }

            @Override
            public void onAccountMetricsClick() {
                showAccountMetrics();
            }

            @Override
            public void onTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
                handleTwoFactorAction(action);
            }
        });
        adapter.setItemClickListener((adapter, menuItem, view) -> handleMenuClick(adapter, (NavMenuItem) menuItem, view));
        recyclerView.setAdapter(adapter);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Limits refreshing to once per opening. The first slide of menuView notifies the
            // adapter and clears the flag, and closing menuView sets it again.
            public boolean refreshOnSlide = true;

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (drawerView.equals(menuView) && refreshOnSlide) {
                    notifyAdapterChanged();
                    refreshOnSlide = false;
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                BaseUIUtil.hideKeyboardFromView(drawerView);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                adapter.refreshAll();
                if (drawerView.equals(menuView)) {
                    refreshOnSlide = true;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Every drawer state change (idle, dragging, settling) rebinds all rows.
                adapter.rebindAll();
            }
        });
        onRecyclerViewReady(activity, recyclerView);
    }

    /**
     * Maps each two-factor action to an intent, marks it with no_collapse and sends it through
     * navigateOnMain. ACTIVATE_VIA_SID instead closes the drawer and starts socket SSO directly.
     * Unknown actions are only logged with their ordinal.
     */
    private void handleTwoFactorAction(MenuItemTwoFactorHolder.Action action) {
        Intent intent;
        switch (action) {
            case GENERATE_CODE:
                intent = LorvaViaAuthRegistry.newAuthIntent(activity);
                break;
            case ADD_USER:
                intent = new Intent(activity, LorvaViaEnableUserActivity.class);
                break;
            case RECOVER_COMMON:
                intent = LorvaViaRecoveryActivity.createIntent(activity, true);
                break;
            case RECOVER_UUID:
                intent = LorvaViaUuidRecoveryActivity.createIntent(activity, true);
                break;
            case ACTIVATE_VIA_SID:
                drawerLayout.setSaveEnabled(false);
                closeDrawerIfOpen();
                SsoAuthenticator.startSocketSso();
                return;
            default:
                logger.err("Unsupported action is clicked in TwoFactor section in NavMenu. " +
                        "action.ordinal() = " + action.ordinal());
                return;
        }
        intent.putExtra("no_collapse", "true");
        navigateOnMain(null, intent);
    }

    /**
     * Dispatches on the item's type, and each case relies on the matching concrete class.
     * TWO_FACTOR_IMPACT, BASIC_IMPACT and CARBON_OFFSETS expect a BasicMenuItem, DEBIT_CARD a
     * DebitCardMenuItem, and ACCOUNT_MENU_FORECAST_TRADER a NavMenuGroupItem. Types without a case
     * do nothing.
     */
    public final void handleMenuClick(SelectableAdapter adapter, final NavMenuItem menuItem, View v) {
        switch (menuItem.getType()) {
            case COMPLETE_APPLICATION:
                openApplication();
                break;
            case TWO_FACTOR_IMPACT:
                final MenuItemTwoFactorHolder itemTwoFactor = (MenuItemTwoFactorHolder) ((BasicMenuItem) menuItem).getHolder();
                handleTwoFactorAction(itemTwoFactor.getPrimaryAction());
                break;
            case DEBIT_CARD: {
                DebitCardMenuItem debitCardItem = (DebitCardMenuItem) menuItem;
                Intent cardIntent = LorvaViaCardPreAuthActivity.createIntent(activity, debitCardItem.getCardData());
                cardIntent.putExtra("no_collapse", "true");
                navigateOnMain(null, cardIntent);
                break;
            }
            case IMPACT_ACCOUNT_SUMMARY:
                Intent intent = BaseUIUtil.createIntentForClass(activity, AccountDetailsActivity.class);
                intent.putExtra("no_collapse", "true");
                intent.putExtra("open_in_root", true);
                navigateOnMain(null, intent);
                break;
            case BASIC_IMPACT:
            case CARBON_OFFSETS:
                NavMenuItem2 holder = ((BasicMenuItem) menuItem).getHolder();
                navigateOnReady(holder);
                break;
            case LOG_OUT:
                activity.showDialog(3);
                break;
            case ACCOUNT_MENU_FORECAST_TRADER:
                // An item without data is ignored. A counter badge is marked seen before
                // navigating, so the count is cleared even if navigation does not proceed.
                final NavMenuItem2 item = ((NavMenuGroupItem) menuItem).getData();
                if (item != null) {
                    NavMenuItem2.CounterBadge badge = item.getBadge();
                    if (badge instanceof NavMenuItem2.AbstractCounterItem) {
                        NavMenuItem2.AbstractCounterItem counterItem = (NavMenuItem2.AbstractCounterItem) badge;
                        counterItem.markSeen();
                    }
                    navigateOnReady(item);
                }
                break;
        }
    }

    /**
     * Shown through the activity's support fragment manager; the drawer is left as it is.
     */
    public final void showAccountMetrics() {
        AccountMetricsBottomSheetDialogFragment newFragment =
                AccountMetricsBottomSheetDialogFragment.newInstance();
        newFragment.show(activity.getSupportFragmentManager(), "Account Metrics");
    }

    public final void openApplication() {
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        SsoAuthenticator.openCompleteApplication(activity);
    }

    @Override
    public void navigateOnMain(Class activityClass, Intent intent) {
        drawerLayout.setSaveEnabled(false);
        closeDrawerIfOpen();
        super.navigateOnMain(activityClass, intent);
    }

    /**
     * Supplies the DrawerLayout resource inflated in the constructor; see setupRecyclerView for
     * the view ids it must contain.
     */
    public abstract int getLayoutId();

    public abstract void onMenuRefresh();
}
