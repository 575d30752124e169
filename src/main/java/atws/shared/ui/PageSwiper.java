/*
 * Moves between quote pages held in a ViewFlipper, building each page's table view and adapter
 * through the host and keeping a matching list of page holders. In multi-page mode every tracker
 * page is added up front and a switch selects a child. In single-page mode only the current page
 * is kept, and each switch adds the target page, shows it and later removes the old view. A switch
 * runs prepareSwitch, the optional animation, onSwitchStarted and then finishSwitch, which calls
 * beforeSwitch and the caller's runnable; while a switch runs, animationRunning blocks a second
 * one. A slow animation turns animation off for every instance.
 */
package atws.shared.ui;

import app.quotes2.AbstractQuoteList;
import app.quotes2.QuotePage;
import app.quotes2.QuotesPageTracker;
import res.AnimIds;
import res.DimenIds;
import resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import viewholders.ViewHolderCallbacks;

import utils.CommonUtils;
import utils.ConfigHolder;

/**
 * Switches the quote pages shown in a ViewFlipper, optionally animated.
 */
public abstract class PageSwiper implements Notifier {

    /**
     * Kept in the same order as the flipper children, because addPage inserts at index 0 of both.
     */
    public final List<PageHolder> pageHolders = new ArrayList<>();
    public final ActivityHolder host;
    public final ViewFlipper flipper;
    public final boolean singlePage;
    /**
     * Set while an animation's end is pending; clearing it makes a later end callback do nothing.
     */
    public AnimationEndListener endListener;
    /**
     * Static, so every swiper shares it; finishSwitch can switch it off after a slow switch.
     */
    public static boolean animationEnabled = false;
    public static boolean transitionsEnabled = true;
    public boolean animationRunning;
    /**
     * Set only when animation is enabled; finishSwitch measures elapsed time from it.
     */
    public long animationStartTime;
    public final Animation inAnimation;
    public final Animation outAnimation;
    public final Animation reverseInAnimation;
    public final Animation reverseOutAnimation;

    private static final long ANIMATION_MAX_TIME_TO_WAIT = 2000;

    public PageSwiper(ActivityHolder host, ViewFlipper flipper, boolean singlePage) {
        this.host = host;
        Activity activity = host.getActivity3();
        this.flipper = flipper;
        boolean rtl = BaseUIUtil.isRtlLayout();
        // For right-to-left layouts the forward and backward animations swap, so forward still
        // follows the reading direction.
        inAnimation = AnimationUtils.loadAnimation(activity, rtl ? AnimIds.pageBackwardIn : AnimIds.pageForwardIn);
        outAnimation = AnimationUtils.loadAnimation(activity, rtl ? AnimIds.pageBackwardOut : AnimIds.pageForwardOut);
        reverseInAnimation = AnimationUtils.loadAnimation(activity, rtl ? AnimIds.pageForwardIn : AnimIds.pageBackwardIn);
        reverseOutAnimation = AnimationUtils.loadAnimation(activity, rtl ? AnimIds.pageForwardOut : AnimIds.pageBackwardOut);
        this.singlePage = singlePage;
        // Needs host, flipper and singlePage, so it runs after they are assigned.
        initPages();
    }

    public static void setAnimationEnabled(boolean animationEnabled_) {
        animationEnabled = animationEnabled_;
    }

    public static void setTransitionsEnabled(boolean transitionsEnabled_) {
        transitionsEnabled = transitionsEnabled_;
    }

    public static boolean isAnimationEnabled()
    {
        return animationEnabled;
    }

    public static boolean isTransitionsEnabled()
    {
        return transitionsEnabled;
    }

    /**
     * @return true if can show next, false otherwise
     */
    public abstract boolean canShowNext();

    /**
     * @return true if can show previous, false otherwise
     */
    public abstract boolean canShowPrevious();

    /**
     * @param pageIndex page we are switching to.
     */
    public abstract void beforeSwitch(PageIndex pageIndex);

    /**
     * Called before the target index is looked up in showOtherPage.
     */
    public abstract void prepareSwitch(PageIndex pageIndex);

    public void showPageByDirection(boolean showNext) {
        if (showNext) {
            showNextPage();
        } else {
            showPreviousPage();
        }
    }

    public List<PageHolder> getPageHolders() {
        return pageHolders;
    }

    public void showNextPage() {
        showNextPage(null);
    }

    /**
     * Does nothing when canShowNext is false, and the runnable then never runs.
     */
    public void showNextPage(Runnable onFinshedCascade) {
        if (canShowNext()) {
            showPageForward(PageIndex.NEXT, onFinshedCascade);
        }
    }

    /**
     * Passes no animations, so the switch is instant.
     */
    public void showPage(PageIndex pageIndex, final Runnable onFinshedCascade) {
        showOtherPage(pageIndex, null, null, onFinshedCascade);
    }

    public final void showOtherPage(final PageIndex pageIndex, Animation animIn, Animation animOut, final Runnable onFinshedCascade) {

        // While a previous switch is running, the request is dropped and its runnable never runs.
        if (animationRunning) {
            CommonUtils.logDebug("PageSwiper.showOtherPage() pageIndex=" + pageIndex.getIndex() + "; do not change page if one change is still running");
            return;
        }
        // With animation disabled, forward and backward calls both switch instantly.
        if (!animationEnabled) {
            animIn = null;
            animOut = null;
        } else {
            animationStartTime = System.currentTimeMillis();
        }
        // Only a real in-animation marks the switch as running, so an instant switch never blocks
        // another.
        animationRunning = animIn != null;

        prepareSwitch(pageIndex);
        int pageIdx = host.getViewType(pageIndex);
        // addPage puts the target page in front of the current view, showNext displays it, and
        // finishSwitch later removes the old view.
        if (singlePage) {
            pageHolders.clear();

            final QuotesPageTracker tracker = host.getPageTracker();
            final List<QuotePage> pages = tracker.getPages();
            final QuotePage currentPage = tracker.getCurrentPage();
            final QuotePage pageToFlip = pages.get(pageIdx);

            addPage(pageToFlip, currentPage);
            flipper.setInAnimation(animIn);
            flipper.setOutAnimation(animOut);
            // The current view is captured before the page changes; it is the view finishSwitch
            // removes in single-page mode.
            final View currentView = flipper.getCurrentView();
            // The listener is set before the page changes and the animation starts; with no
            // animation, finishSwitch already runs here.
            runWithAnimation(animIn, currentView, onFinshedCascade, pageIndex);
            flipper.showNext();
        } else if (pageIdx < flipper.getChildCount()) {
            flipper.setInAnimation(animIn);
            flipper.setOutAnimation(animOut);
            final View currentView = flipper.getCurrentView();
            runWithAnimation(animIn, currentView, onFinshedCascade, pageIndex);
            flipper.setDisplayedChild(pageIdx);
        } else {
            CommonUtils.logWithFlag("PageSwiper.showOtherPage() no new page to switch: we had " + flipper.getChildCount() + " children and attempted to switch to " + pageIdx, true);
            finishSwitch(null, onFinshedCascade, pageIndex);
        }
    }

    public void showPageForward(PageIndex pageIndex, final Runnable onFinshedCascade) {
        showOtherPage(pageIndex, inAnimation, outAnimation, onFinshedCascade);
    }

    public void showPageBackward(PageIndex pageIndex, final Runnable onFinshedCascade) {
        showOtherPage(pageIndex, reverseInAnimation, reverseOutAnimation, onFinshedCascade);
    }

    public void showPreviousPage() {
        showPreviousPage(null);
    }

    public void showPreviousPage(final Runnable onFinshedCascade) {
        if (canShowPrevious()) {
            showPageBackward(PageIndex.PREV, onFinshedCascade);
        }
    }

    @Override
    public void notifyChanged() {
        for (Object pageHolder1 : pageHolders) {
            ((PageHolder) pageHolder1).onDispose();
        }
        pageHolders.clear();
        flipper.removeAllViews();
        // Cancels any started animation and clears animationRunning, so a refresh never leaves
        // switching blocked.
        if (reverseInAnimation != null && reverseInAnimation.hasStarted()) {
            reverseInAnimation.cancel();
        }
        if (reverseOutAnimation != null && reverseOutAnimation.hasStarted()) {
            reverseOutAnimation.cancel();
        }
        if (inAnimation != null && inAnimation.hasStarted()) {
            inAnimation.cancel();
        }
        if (outAnimation != null && outAnimation.hasStarted()) {
            outAnimation.cancel();
        }
        animationRunning = false;
    }

    public final void initPages() {
        final QuotesPageTracker tracker = host.getPageTracker();
        final QuotePage currentPage = tracker.getCurrentPage();
        final List<QuotePage> pages = singlePage ? Collections.singletonList( currentPage ) : tracker.getPages();
        addPages(pages, currentPage);
    }

    /**
     * Clears everything, then rebuilds the pages from the tracker's current state.
     */
    public void refresh() {
        notifyChanged();
        initPages();
    }

    public final void finishSwitch(final View viewToRemove, final Runnable onFinshedCascade, final PageIndex pageIndex) {
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        flipper.requestFocus();
        // beforeSwitch runs before the runnable and before the old view is removed.
        beforeSwitch(pageIndex);

        if (viewToRemove != null) {
            if (singlePage) {
                // In single-page mode the old view is removed 200 ms later; animationRunning stays
                // set until then, and the runnable runs after the removal.
                flipper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flipper.removeView(viewToRemove);
                        onPageRemoved(viewToRemove);
                        animationRunning = false;
                        if (onFinshedCascade != null) {
                            onFinshedCascade.run();
                        }
                    }
                }, 200L);
            } else {
                // In multi-page mode the old view stays as a flipper child.
                animationRunning = false;
                if (onFinshedCascade != null) {
                    onFinshedCascade.run();
                }
            }
        } else {
            animationRunning = false;
            if (onFinshedCascade != null) {
                onFinshedCascade.run();
            }
        }

        if (animationEnabled) {
            long timeNow = System.currentTimeMillis();
            // A switch taking over 2000 ms, measured from showOtherPage, turns animation off for
            // all swipers; for example, 2500 ms since the start trips it.
            if (timeNow - animationStartTime > ANIMATION_MAX_TIME_TO_WAIT) {
                animationEnabled = false;

                String msg = String.format("Watchlist animation was switched off since spent %s ms > %s ms.", (timeNow - animationStartTime), ANIMATION_MAX_TIME_TO_WAIT);
                CommonUtils.logWithFlag(msg, true);
                if (ConfigHolder.getInstance().isDebug()) {
                    // Debug builds also show the message as a toast.
                    Toast.makeText(host.getActivity3(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public abstract void onSwitchStarted();

    public void ensurePages() {
        if (singlePage) {
            return;
        }

        QuotesPageTracker tracker = host.getPageTracker();
        List pages = tracker.getPages();
        int wantedPages = pages.size();
        int pagesAtScreen = flipper.getChildCount();

        if (wantedPages > pagesAtScreen) {
            // Adds the missing number of pages, taken backwards from the front of the tracker list
            // and each inserted at child 0: with 5 pages wanted and 3 shown, pages 1 and then 0
            // are added.
            for (int i = wantedPages - pagesAtScreen - 1; i >= 0; i--) {
                QuotePage page = (QuotePage) pages.get(i);
                addPage(page, tracker.getCurrentPage());
            }
        }
    }

    public final void addPage(final QuotePage page, final QuotePage selectedPage) {

        // An identity comparison decides which page's request is built as the selected one.
        boolean isSelected = (page == selectedPage);

        AbstractQuoteList listAdapter = host.buildRequest(page, isSelected);

        final PageHolder pageHolder = host.createStateHandler(listAdapter, page);
        final View topView = pageHolder.getView2();
        // Added at child 0, mirroring pageHolders.add(0, ...) below, so both lists keep the same
        // order.
        flipper.addView(topView, 0);

        // At this position we should have ready to proceed: listAdapter; topView; recyclerView

        final OneWayScrollPaceableRecyclerView recyclerView = pageHolder.getRecyclerView();

        Context context = host.getActivity3();
        // Each page gets its own layout manager, using the fixed column width from resources and
        // wired to the recycler view's horizontal scroll listener.
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager( context, StringResources.getDimension(DimenIds.fixedColumnWidth) );

        layoutManager.setScrollListener(recyclerView.getHScrollListener());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(listAdapter);

        pageHolders.add(0, pageHolder);
    }

    public void onPageRemoved(View removedPage) {
    }

    public final void addPages(List<QuotePage> pages, QuotePage selectedPage) {
        int pagesCount = pages.size();
        // Iterates backwards because each addPage inserts at the front, which leaves the children
        // in the list's order.
        for (int i = pagesCount - 1; i >= 0; i--) {
            QuotePage page = pages.get(i);
            addPage(page, selectedPage);
        }

        QuotesPageTracker tracker = host.getPageTracker();
        // Shows the tracker's selected page once all children exist.
        flipper.setDisplayedChild(tracker.getSelectedIndex());
    }

    public PageHolder getCurrentPageHolder() {
        if (singlePage) {
            // In single-page mode the only holder is the current one; returns null when none has
            // been built.
            return pageHolders.size() > 0 ? pageHolders.get(0) : null;
        } else {
            QuotesPageTracker tracker = host.getPageTracker();
            int currentIndex = tracker.getSelectedIndex();
            // Multi-page mode indexes holders by the tracker's selected index, relying on the
            // holders matching child order; returns null when the index is out of range.
            return pageHolders.size() > currentIndex ? pageHolders.get(currentIndex) : null;
        }
    }

    public boolean isAnimating() {
        return animationRunning;
    }

    public final void runWithAnimation(Animation anim, final View viewToRemove, final Runnable onFinshedCascade,final PageIndex pageIndex) {

        if (anim != null) {
            // The listener is stored in endListener so that the no-animation path can clear a
            // pending one.
            anim.setAnimationListener(endListener = new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    onSwitchStarted();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.setAnimationListener(null);
                    // A cleared endListener means another path took over, so finishSwitch is not
                    // run twice.
                    if(endListener != null) {
                        endListener = null;
                        finishSwitch(viewToRemove, onFinshedCascade,pageIndex);
                    } else {
                        CommonUtils.logWarning("  onAnimationEnd IGNORED - listener cleared");
                    }
                }
            });
        } else {
            CommonUtils.logDebug("PageSwiper.setupAnimationEnd() no animation requested");
            if (endListener != null) {
                CommonUtils.logWarning("  got concurrent AnimationEndListener, clearing it");
                endListener = null;
            }
            // Without animation, start and finish run synchronously here.
            onSwitchStarted();
            finishSwitch(viewToRemove, onFinshedCascade,pageIndex);
        }
    }

    public void focus() {
        flipper.requestFocus();
    }

    /**
     * PageIndex is used to keep information about change page direction.
     */
    public static class PageIndex {
        public final int index;

        /**
         * Negative indexes mark a direction; the host's getViewType turns them into a real page
         * index.
         */
        public static PageIndex PREV = new PageIndex(-1);
        public static PageIndex NEXT = new PageIndex(-2);

        public PageIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return "PageIndex" + '{' + index + '}';
        }
    }

    /**
     * Bundles one page's root view, table, adapter callbacks and page data; onShow and onDispose
     * are empty hooks, and notifyChanged calls onDispose.
     */
    public static abstract class PageHolder {
        public final Object data;
        public final View view;
        public final OneWayScrollPaceableRecyclerView recyclerView;
        public final ViewHolderCallbacks adapterHolder;
        public final QuotePage pageData;

        public PageHolder(Object data, View view, OneWayScrollPaceableRecyclerView recyclerView, ViewHolderCallbacks adapterHolder, QuotePage pageData) {
            this.data = data;
            this.view = view;
            this.recyclerView = recyclerView;
            this.adapterHolder = adapterHolder;
            this.pageData = pageData;
        }

        public View getView2() {
            return view;
        }

        public OneWayScrollPaceableRecyclerView getRecyclerView() {
            return recyclerView;
        }

        public void onShow() {
        }

        public Object getData() {
            return data;
        }

        public QuotePage getPageData() {
            return pageData;
        }

        public void onDispose() {
        }

        public ViewHolderCallbacks getAdapterHolder() {
            return adapterHolder;
        }

        /** The page's table is measured again, its columns included, and laid out anew. */
        public void relayout() {
            ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager()).prepareRelayout(false);
            // Runs after prepareRelayout, so the new layout pass uses the prepared state.
            recyclerView.requestLayout();
        }
    }
}
