/*
 * Shows a contract's details as pages in a ViewPager2 and ties their data subscriptions to the
 * page in front. Tabs only mark the page, and the pager ignores direct swipes, so paging happens
 * only through a fake drag driven by a touch overlay that starts above the toolbar's bottom edge.
 * One ContractDetailsSubscriptions object records child subscription keys per page index and
 * deactivates those more than one page from the current index each time the page changes. Menus,
 * dialogs, toolbars, bulletins and activity results go to the resumed or added page fragments. On
 * resume, a legacy preference can hand the same page over to the legacy activity, and a single
 * alerts tooltip may be scheduled.
 */
package atws.activity.contractdetails4;

import app.logging.Logger;

import app.nav.AppFacade;

import app.contract.selection.ContractSelectedParcelable;

import resources.StringResources;

import app.attrs.SubscriptionMgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.SubscriptionFactory;
import atws.activity.contractdetails.ContractDetailsView;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.RecordUiUtils;
import atws.util.UiUtil;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import utils.FeaturesHelper;
import utils.PrefixedLogger2;

public class ContractDetailsActivity4 extends BaseActivity implements ConfigMenuSupport, ContractDetailsView, SubscriptionFactory {
    public ViewPager2 pager;
    public ContractDetailsPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    public GestureOverlayView touchOverlay;
    /**
     * X of the previous touch while fake dragging; each move drags by the difference from it. It
     * is -1 until the first drag starts.
     */
    public float lastTouchX = -1;
    public Tooltip tooltip;
    /**
     * Set by the first call to scheduleTooltip that gets past its earlier checks and never reset,
     * so the alerts tooltip is posted at most once per activity instance.
     */
    public final AtomicBoolean tooltipScheduled = new AtomicBoolean();
    public View tooltipAnchor;
    /**
     * Registered in onResumeSetup and unregistered in onPause, so the stored page index only
     * follows selections while the activity is resumed.
     */
    public final ViewPager2.OnPageChangeCallback pageChangeCallback = new PagePositionListener();
    public final Logger logger = new PrefixedLogger2("ContractDetailsActivity4@" + hashCode());
    /**
     * Created lazily by getSubscriptionsInstance when getSubscriptions finds no current
     * subscription.
     */
    public ContractDetailsSubscriptions subscriptions;


    @Override
    public boolean hasLayoutListener() {
        return true;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean shouldInsertFragments() {
        return false;
    }

    @Override
    public String getToolbarTitle() {
        return "Contract Details";
    }

    @Override
    public void onConfigChangedLayout(Configuration newConfig) {
        super.onConfigChangedLayout(newConfig);
        // Without an adapter the count is taken as 1, so the pager is only refreshed when there
        // really are several pages and the orientation is landscape or portrait.
        int pages = pagerAdapter != null ? pagerAdapter.getItemCount() : 1;
        if (pages > 1 && pager != null) {
            int mode = newConfig.orientation;
            if (mode == Configuration.ORIENTATION_LANDSCAPE ||
                    mode == Configuration.ORIENTATION_PORTRAIT) {
                UiUtil.refreshViewPager(pager, Collections.singletonList(pageChangeCallback), logger);
            }
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        disableHeader();
        setContentView(R.layout.contract_details_activity_4);

        pager = findViewById(R.id.viewpager);
        pagerAdapter = new ContractDetailsPagerAdapter(this, getIntent().getExtras());
        // Swiping is turned off here; pages change only through handleFakeDrag. Keeping one page
        // offscreen on each side matches the subscription range, which keeps the current page and
        // its direct neighbours.
        pager.setUserInputEnabled(false);
        pager.setOffscreenPageLimit(1);
        tabLayout = findViewById(R.id.indicator);

        // The adapter must be set before the TabLayoutMediator below is attached, because attach
        // fails on a pager with no adapter.
        pager.setAdapter(pagerAdapter);

        new TabLayoutMediator(tabLayout, pager, (tab, position) ->
                disableTabClick(tab, position)).attach();
        ViewGroup.MarginLayoutParams indicatorLayoutParams = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
        // Top margin is the action bar height minus the indicator height, which puts the
        // indicator's bottom edge level with the bottom of the action bar area.
        indicatorLayoutParams.topMargin = StringResources.getDimension(R.dimen.abc_action_bar_default_height_material) -
                StringResources.getDimension(R.dimen.cd4_carousel_indicator_height);

        // With fewer than two pages the indicator is hidden and index 0 is used. setCurrentIndex
        // ignores the value when contract paging is not allowed.
        if (pagerAdapter.getItemCount() < 2) {
            tabLayout.setVisibility(View.GONE);
            getSubscriptions().setCurrentIndex(0);
        } else {
            // A fresh start opens on the launched contract's position in the adapter. A recreated
            // activity reuses the index kept by the subscriptions object that getSubscriptions
            // returns.
            int index = savedInstanceState == null ? pagerAdapter.findContractIndex() : getSubscriptions().getCurrentIndex();
            pager.setCurrentItem(index, false);
            getSubscriptions().setCurrentIndex(index);
            tabLayout.postDelayed(() -> selectTab(index), 100L);
        }

        touchOverlay = findViewById(R.id.touchOverlay);
        // Each of the four gesture callbacks passes its event to handleFakeDrag, which acts on the
        // event's action, so the callback that delivers it does not matter.
        touchOverlay.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                dispatchGesture(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
                dispatchGesture(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                dispatchGesture(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                dispatchGesture(ContractDetailsActivity4.this, event);
            }
        });
    }
    
    /**
     * The mediator callback only makes each tab view non-clickable, so tapping a tab never changes
     * the page.
     */
    private static void disableTabClick(TabLayout.Tab tab, int position) {
        tab.view.setClickable(false);
    }

    public final void selectTab(int position) {
        tabLayout.getTabAt(position).select();
    }

    @Override
    public void onStartupHook() {
        super.onStartupHook();
        ContractDetailsFragment4 activeFragment = getActiveFragment();
        if (activeFragment != null) {
            activeFragment.onActivityStartup();
        }
    }

    /**
     * If an alert tooltip is held it is dismissed. Otherwise ALERTS_NEW_FLOW is saved as shown,
     * and scheduleTooltip checks that through shouldBeShown.
     */
    @Override
    public void refresh() {
        if (tooltip != null) {
            tooltip.dismiss();
        } else {
            TooltipType.ALERTS_NEW_FLOW.saveAsShown();
        }
    }

    @Override
    public void onBeforeDestroy() {
        // The adapter is detached from the pager before the references are dropped and the base
        // teardown runs.
        if (pager != null) {
            pager.setAdapter(null);
            pager = null;
        }
        pagerAdapter = null;
        tooltip = null;
        tooltipAnchor = null;
        super.onBeforeDestroy();
    }

    @Override
    public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The tooltip is moved only while the held alert tooltip is showing. The view is cast to
        // FrameLayout, so the layout listener must be on a FrameLayout.
        if (tooltip != null && tooltipAnchor != null && tooltip.getState() == Tooltip.State.SHOWING) {
            tooltip.updateLayout((FrameLayout) view, tooltipAnchor);
        }
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        applyDecorFlag();
        // When the legacy screen is preferred and CD4 is not enforced, this activity stays only if
        // launch data exists, its quote item is extended and CD4 is allowed. Otherwise it switches
        // to the legacy activity and returns before the page callback is registered.
        if (ConfigStorage.instance.useLegacyContractDetails() && !FeaturesHelper.instance().isContractDetails4Enforced()) {
            Intent launchIntent = getIntent();
            ContractSelectedParcelable contractsData = launchIntent != null ? launchIntent.getParcelableExtra("atws.contractdetails.data") : null;
            if (contractsData == null || !contractsData.getQuoteItem().isExtended() || !FeaturesHelper.instance().isContractDetails4Allowed()) {
                launchLegacyActivity();
                return;
            }
        }
        if (pager != null) {
            pager.registerOnPageChangeCallback(pageChangeCallback);
        }
    }

    @Override
    public String getLogName() {
        return "ContractDetailsActivity4";
    }

    @Override
    public void onPermissionsResult(boolean granted) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragmentHost) {
                ((BaseFragmentHost) fragment).setLoading(granted);
            }
        }
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void bindSubscription(BaseSubscription subscriptionToAdd, int contractDetailsIndex) {
        // The index is the page the subscription belongs to. The key is recorded later on the UI
        // thread by addChildSubscription.
        getSubscriptions().addChildSubscription(subscriptionToAdd, contractDetailsIndex);
    }

    /** The RoRw switch logic, under the name the contract details helpers ask for it. */
    @Override
    public atws.shared.activity.base.RoRwSwitchLogic getTable() {
        return getSwitchLogic();
    }

    @Override
    public String getTitleText() {
        return RecordUiUtils.getContractDetailsLabel(getIntent());
    }

    @Override
    public List getMenuItems() {
        ContractDetailsFragment4 activeFragment = getActiveFragment();
        List items = activeFragment != null ? activeFragment.getMenuItems() : null;
        // A null list from the fragment, or no resumed fragment, becomes an empty list, so callers
        // never get null.
        return items == null ? new ArrayList<>() : items;
    }

    @Override
    public ContractDetailsSubscriptions getSubscriptions() {
        // Lookup order: the cached field first, then the activity's current subscription cast to
        // this type, and only then a new instance.
        if (subscriptions != null) {
            return subscriptions;
        }
        ContractDetailsSubscriptions current = (ContractDetailsSubscriptions) getCurrentSubscription();
        if (current != null) {
            return current;
        }
        return getSubscriptionsInstance();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Its constructor also
     * registers it with SubscriptionMgr.
     */
    public final synchronized ContractDetailsSubscriptions getSubscriptionsInstance() {
        if (subscriptions == null) {
            subscriptions = new ContractDetailsSubscriptions(getSubscriptionCallbacks());
        }

        return subscriptions;
    }

    @Override
    public BaseSubscription createSubscription(ContractDetails4SectionDescriptor descriptor) {
        // Creates nothing. It returns the existing subscription of the section fragment, in the
        // resumed page, whose tag equals the descriptor's fragment tag. It returns null when no
        // page is resumed or no tag matches.
        String tag = descriptor.fragmentTag();
        Fragment fragment = getActiveFragment();
        if (fragment != null) {
            BaseFragmentHost sectionFragment = SectionFragment.collectChildFragments(fragment.getChildFragmentManager()).stream()
                    .filter(f -> hasTag(tag, f))
                    .findFirst()
                    .orElse(null);

            if (sectionFragment != null) {
                return sectionFragment.getSubscription();
            }
        }

        return null;
    }

    @Override
    public List getExtraToolbars() {
        return fragmentStream().map(ContractDetailsFragment4::getExtraToolbar)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List getNotificationViews() {
        return fragmentStream().map(ContractDetailsFragment4::getNotificationView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public ContractDetailsFragment4 getActiveFragment() {
        // Takes the first resumed page in fragment-manager order. It is null while no page is
        // resumed, for example between pause and resume.
        return fragmentStream()
                .filter(ContractDetailsFragment4::isResumed)
                .findFirst()
                .orElse(null);
    }

    public final ContractDetailsFragment4 getAddedFragment() {
        return fragmentStream()
                .filter(ContractDetailsFragment4::isAdded)
                .findFirst()
                .orElse(null);
    }

    /**
     * The page in front: the resumed one, else the first one added.
     */
    public ContractDetailsFragment4 getContractDetailsFragment() {
        ContractDetailsFragment4 fragment = getActiveFragment();
        return fragment != null ? fragment : getAddedFragment();
    }

    /**
     * This overload compares through Objects.equals and checks the host's fragment for null. The
     * Fragment overload below calls tag.equals and needs a non-null tag.
     */
    public static boolean hasTag(String tag, BaseFragmentHost host) {
        Fragment fragment = host.getFragment4();
        return fragment != null && Objects.equals(tag, fragment.getTag());
    }

    public final Stream<ContractDetailsFragment4> fragmentStream() {
        // Only ContractDetailsFragment4 instances pass the filter; any other fragment in the
        // manager is ignored by every method built on this stream.
        return getSupportFragmentManager().getFragments().stream()
                .filter((f) -> isContractDetailsFragment(f))
                .map((f) -> asContractDetailsFragment(f));
    }

    public final void handleFakeDrag(final MotionEvent event) {
        // Paging also requires the contract paging feature. A DOWN starts a drag only above the
        // toolbar's bottom edge, compared in screen coordinates. Each MOVE drags by the change in
        // X: with lastTouchX at 100 and x at 130 the pager moves by 30 and lastTouchX becomes 130.
        // The toolbar is disabled while moving and enabled again on UP or CANCEL.
        if (AllowedFeatures.isContractPagingAllowed() && pager != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // getToolbarBottomY returns 0 when no page or toolbar is available, so no raw
                    // Y is smaller and no drag starts.
                    if (!pager.isFakeDragging() && event.getRawY() < getToolbarBottomY()) {
                        pager.beginFakeDrag();
                        lastTouchX = event.getX();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pager.isFakeDragging()) {
                        setToolbarEnabled(false);
                        float x = event.getX();
                        float offset = x - lastTouchX;
                        pager.fakeDragBy(offset);
                        lastTouchX = x;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setToolbarEnabled(true);
                    pager.endFakeDrag();
                    break;
                default:
                    break;
            }
        }
    }

    public final float getToolbarBottomY() {
        ContractDetailsFragment4 activeFrag = getActiveFragment();
        if (activeFrag == null) {
            logger.error(".pagingTouchMaxValue activeFrag is null");
            return 0;
        }

        View toolbar = activeFrag.getToolbar();
        if (toolbar == null) {
            logger.error(".pagingTouchMaxValue toolbar is null");
            return 0;
        }

        // A toolbar whose top is at screen Y 200 and whose height is 120 gives 320.
        int[] point = new int[2];
        toolbar.getLocationOnScreen(point);
        return point[1] + toolbar.getHeight();
    }

    public final void setToolbarEnabled(boolean enabled) {
        ContractDetailsFragment4 activeFrag = getActiveFragment();
        if (activeFrag == null) {
            logger.error(".toolbarEnabled activeFrag is null");
            return;
        }

        View toolbar = activeFrag.getToolbar();
        if (toolbar == null) {
            logger.error(".toolbarEnabled toolbar is null");
            return;
        }

        toolbar.setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        ContractDetailsFragment4 activeFragment = getActiveFragment();
        // While the resumed page reports shouldRefreshOnResume, the back press is consumed and
        // nothing happens.
        if (activeFragment == null || !activeFragment.shouldRefreshOnResume()) {
            super.onBackPressed();
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Prefers the resumed page and falls back to the first added one. The base dialog is used
        // when no page exists or the page returns null.
        ContractDetailsFragment4 activeFragment = getActiveFragment();
        if (activeFragment == null) {
            activeFragment = getAddedFragment();
        }

        Dialog dialog = activeFragment != null ? activeFragment.createDialog(id, args, this) : null;

        return dialog == null ? super.onCreateDialog(id, args) : dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        ContractDetailsFragment4 activeFragment = getActiveFragment();
        if (activeFragment == null) {
            activeFragment = getAddedFragment();
        }

        // The page handles the dialog first, then the base preparation always runs.
        if (activeFragment != null) {
            activeFragment.onDialogAction(id, dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void setLoading2(boolean isLoading) {
    }

    @Override
    public void onPause() {
        if (pager != null) {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        super.onPause();
    }

    /**
     * Every selection becomes the subscriptions' current index, which deactivates children of
     * pages more than one position away.
     */
    public class PagePositionListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            getSubscriptions().setCurrentIndex(position);
        }
    }

    @Override
    public void updatePrivacyViews(boolean privacyModeEnabled) {
        fragmentStream().forEach(ContractDetailsFragment4::updatePrivacyViews);
    }

    @Override
    public void setMessageHandler(BulletinsMessageHandler messageHandler) {
        super.setMessageHandler(messageHandler);
        fragmentStream().forEach((f) -> forwardBulletinsHandler(messageHandler, f));
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        fragmentStream().forEach((f) -> forwardActivityResult(requestCode, resultCode, data, f));
    }

    @Override
    public void showTooltip(Tooltip tooltip, View anchor) {
        if (isDestroyed()) {
            return;
        }

        // Only an ALERTS_NEW_FLOW tooltip is remembered along with its anchor. While one is held,
        // another is dropped, and other types, null included, go straight to the base.
        if (tooltip != null && tooltip.getType() == TooltipType.ALERTS_NEW_FLOW) {
            if (this.tooltip != null) {
                return; // alert tooltip is already shown
            }
            this.tooltip = tooltip;
            tooltipAnchor = anchor;
        }

        super.showTooltip(tooltip, anchor);
    }

    public void launchLegacyActivity() {
        // Needs pagerAdapter, which onCreateContent sets, to build the extras for the current
        // page. The cached contract array stored under this activity's counter is stored again
        // under the counter in the new intent's extras. Then this activity finishes.
        Class intentClass = AppFacade.getAlertIntents().getContractDetailsActivityClass();
        Intent legacyIntent = new Intent(TwsApp.getInstance(), intentClass);
        ContractSelectedParcelable[] contractDetailsData = RecordUiUtils.getCachedContractDetails(
                getIntent().getIntExtra("atws.intent.counter", Integer.MIN_VALUE));
        legacyIntent.putExtras(pagerAdapter.createPageArguments(getSubscriptions().getCurrentIndex()));

        if (contractDetailsData != null) {
            RecordUiUtils.setCachedContractDetails(legacyIntent.getIntExtra("atws.intent.counter", Integer.MIN_VALUE), contractDetailsData);
        }

        this.startActivity(legacyIntent);
        finish();
    }

    /**
     * Parent subscription for the pager. pendingSubscriptions maps a page index to the keys of
     * child subscriptions bound to that page. Keys are kept after deactivation and removed only in
     * destroySubscriptions.
     */
    public static class ContractDetailsSubscriptions extends StateBoundSubscription {
        public final Map<Integer, Set<SubscriptionKey>> pendingSubscriptions = new HashMap<>();  // CD index -> subscriptions list
        public int currentIndex = 0;

        // keys with SUBCRIBE_FIRST_UNSUBSCRIBE_LAST priority are sorted last
        public final Comparator<SubscriptionKey> subscriptionComparator = (o1, o2) -> {
            if (o1.getProcessPriority() == o2.getProcessPriority()) {
                return 0;
            }
            return o1.getProcessPriority() == BaseSubscription.ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST ? 1 : -1;
        };

        public ContractDetailsSubscriptions(SubscriptionKey key) {
            super(key);
            SubscriptionMgr.setSubscription(this);
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(final int index) {
            // Does nothing, apart from logging, when contract paging is not allowed. Otherwise the
            // new index prunes at once: index 3 keeps pages 2 to 4 and deactivates 0, 1 and 5 and
            // beyond.
            if (!AllowedFeatures.isContractPagingAllowed()) {
                getLogger().warning(".currentScreenIndex Contract details paging is not allowed");
                return;
            }
            this.currentIndex = index;
            unsubscribeFilteredChildren();
        }

        @Override
        public String getLogName() {
            return "ContractDetailsActivitySubscription4";
        }

        @Override
        public void onPauseHook() {
        }

        @Override
        public void onRelogin() {// no re-subscribe here

        }

        @Override
        public void destroy(Activity activity) {
            destroySubscriptions((ContractDetailsActivity4) activity);
        }

        public void destroySubscriptions(ContractDetailsActivity4 activity) {
            getLogger().debug(".destroy");
            // Every recorded key across all pages is looked up, with special-priority keys last.
            // Found subscriptions lose their owner and missing ones are skipped. The map is
            // cleared before the base destroy runs.
            pendingSubscriptions.values()
                    .stream()
                    .flatMap(Set::stream)
                    .sorted(subscriptionComparator)
                    .map(SubscriptionMgr::getSubscription)
                    .filter(Objects::nonNull)
                    .forEach(ContractDetailsSubscriptions::unsubscribeOne);
            pendingSubscriptions.clear();
            super.destroy(activity);
        }

        public static void unsubscribeOne(final BaseSubscription subscription) {
            subscription.setOwner(null);
        }

        public final void unsubscribeFilteredChildren() {
            // Keys from all out-of-range pages are merged into one stream and then sorted by
            // priority, so the final order follows the comparator rather than the page index.
            // Pages back in range are not reactivated here.
            pendingSubscriptions.keySet().stream()
                    .filter(this::isOutOfRange)
                    .sorted()
                    .map(this::getChildSubscriptions)
                    .filter(Objects::nonNull)
                    .flatMap(Set::stream)
                    .sorted(subscriptionComparator)
                    .forEach(this::unsubscribeKey);
        }

        // only the current page and its direct neighbours stay subscribed
        public final boolean isOutOfRange(final Integer index) {
            // With currentIndex 0 the range is -1 to 1, so page 2 is out.
            return index < currentIndex - 1 || index > currentIndex + 1;
        }

        public final Set<SubscriptionKey> getChildSubscriptions(final Integer index) {
            getLogger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren filtered idx: " + index);
            return pendingSubscriptions.get(index);
        }

        public final void unsubscribeKey(final SubscriptionKey key) {
            BaseSubscription subscription = SubscriptionMgr.getSubscription(key);
            if (subscription != null) {
                subscription.setActive(false);
                getLogger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren unsubscribed subscription: " + subscription);
            } else {
                getLogger().error("ContractDetailsActivitySubscription4.unsubscribeChildren. Can't find subscription for the key: " + key);
            }

        }

        public void addChildSubscription(final BaseSubscription subscriptionToAdd, final int contractDetailIndex) {
            // Ignored when paging is not allowed. Otherwise the map update is posted to the UI
            // thread, where page selection also reads and prunes the map.
            if (!AllowedFeatures.isContractPagingAllowed()) {
                getLogger().warning(".registerChildSubscription Contract details paging is not allowed");
                return;
            }
            postToUiThread(() -> registerChildSubscription(subscriptionToAdd, contractDetailIndex));
        }

        public final void registerChildSubscription(final BaseSubscription subscriptionToAdd, final int contractDetailsIndex) {
            getLogger().debug(".registerChildSubscription." +
                    " CD index: " + currentIndex +
                    " Subscription key: " + subscriptionToAdd.getKey());

            // A set is created for the page on first use. Adding a key twice leaves a single
            // entry.
            Set<SubscriptionKey> subscriptions = getOrCreateSet(contractDetailsIndex);
            subscriptions.add(subscriptionToAdd.getKey());
        }

        public final Set<SubscriptionKey> getOrCreateSet(int contractDetailsIndex) {
            return pendingSubscriptions.computeIfAbsent(contractDetailsIndex, ContractDetailsSubscriptions::newSubscriptionSet);
        }

        public static Set<SubscriptionKey> newSubscriptionSet(Integer integer) {
            return new HashSet<>();
        }
    }

    public static boolean isContractDetailsFragment(Fragment fragment) {
        return fragment instanceof ContractDetailsFragment4;
    }

    public static ContractDetailsFragment4 asContractDetailsFragment(Fragment fragment) {
        return (ContractDetailsFragment4) fragment;
    }

    public static boolean hasTag(String tag, Fragment fr) {
        return tag.equals(fr.getTag());
    }

    public static void forwardActivityResult(int requestCode, int resultCode, Intent data, ContractDetailsFragment4 fragment) {
        fragment.onActivityResultGuarded(requestCode, resultCode, data);
    }

    public static void forwardBulletinsHandler(BulletinsMessageHandler messageHandler, ContractDetailsFragment4 fragment) {
        fragment.handleBulletin(messageHandler);
    }

    public static void dispatchGesture(ContractDetailsActivity4 contractDetailsActivity4, MotionEvent event) {
        contractDetailsActivity4.handleFakeDrag(event);
    }

    public void scheduleTooltip(final View anchor) {
        // Gives up when an alert tooltip is already held, when a fake drag is running, or when a
        // tooltip was scheduled before. The flag is set even if shouldBeShown then says no, so
        // that case is never retried.
        if (tooltip != null) {
            return;
        }

        if (pager != null && pager.isFakeDragging()) {
            return;
        }

        if (tooltipScheduled.getAndSet(true)) {
            return;
        }

        if (TooltipType.ALERTS_NEW_FLOW.shouldBeShown()) {
            anchor.postDelayed(() -> showAlertsTooltip(anchor), 700);
        }
    }

    public final void showAlertsTooltip(View view) {
        // Goes through showTooltip so the new tooltip and its anchor are recorded, which blocks
        // later attempts.
        Tooltip tooltip = TooltipFactory.getInstance().createTooltip(this, TooltipType.ALERTS_NEW_FLOW, Gravity.START | Gravity.TOP);
        showTooltip(tooltip, view);
    }
}
