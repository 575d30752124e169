/*
 * Base for a collapsible contract details section. The constructor inflates a shared section frame
 * into the parent, sets up the title and chevron, and obtains the section's subscription from the
 * host. It then lets the subclass bind its data and inflates the subclass content layout into the
 * hidden container. Tapping the title animates the container's height open or closed, keeps the
 * expanded flag, chevron and subscription in step, and reports the start and end of the animation
 * to the registered section callbacks. Record updates reach onRecordChangedOnUi on the UI thread,
 * and the empty methods are hooks for subclasses.
 */
package atws.activity.contractdetails2;

import app.contracts.ContractDescription2;
import app.contracts.SecurityType;
import app.impact.icons.FlagSet;

import records.RecordSnapshot;

import portfolio.PartitionFlags;

import app.attrs.Client;

import resources.StringResources;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.AnimationEndListener;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseCdSectionWrapper implements RecordSnapshot {

    public final String sectionKey;
    public final ViewGroup sectionContainer;
    public final ContractDescription2 subscriptionModel;
    /**
     * Can change later through setExpandable, but the title click listener is only attached when
     * this is true during construction.
     */
    public boolean expandable;
    /**
     * Starts false, which matches the hidden container; setExpanded keeps it in step with the
     * chevron and the subscription.
     */
    public boolean expanded;

    public final ContractDetailsHost host;
    public BaseCdSectionSubscription subscription;
    /**
     * Raw list; notifyEvent casts every element to CdSectionCallbacks, so nothing else may be
     * added.
     */
    public final List listeners;
    public final int layoutResId;
    public ChevronView chevron;
    /**
     * Null until ensureContentInflated runs. Because the layout is attached to the container, it
     * then refers to sectionContainer itself rather than to the inflated layout's root.
     */
    public View contentView;
    public final View rootView;

    public BaseCdSectionWrapper(String sectionKey, ViewGroup parent, ContractDetailsHost host,
                                   ContractDescription2 subscriptionModel, int layoutResId, int titleId) {
        this(sectionKey, parent, host, subscriptionModel, layoutResId, StringResources.getString(titleId), true);
    }

    public BaseCdSectionWrapper(String sectionKey, ViewGroup parent, ContractDetailsHost host,
                                   ContractDescription2 subscriptionModel, int layoutResId, String title) {
        this (sectionKey, parent, host, subscriptionModel, layoutResId, title, true);
    }

    public BaseCdSectionWrapper(String sectionKey, ViewGroup parent, ContractDetailsHost host,
                                   ContractDescription2 subscriptionModel, int layoutResId, String title, boolean expandable) {
        this(sectionKey, parent, host, subscriptionModel, layoutResId, title, expandable, null);
    }

    public BaseCdSectionWrapper(String sectionKey, ViewGroup parent, ContractDetailsHost host,
                       ContractDescription2 subscriptionModel, int layoutResId, String title, boolean expandable, Object data) {
        this.sectionKey = sectionKey;
        this.layoutResId = layoutResId;
        this.expandable = expandable;
        this.subscriptionModel = subscriptionModel;
        this.host = host;
        // Order matters here: the subscription exists before bindData and content inflation. Since
        // these steps run inside the superclass constructor, fields a subclass assigns in its own
        // constructor are still unset when its getSectionKey, bindData or onContentInflated
        // overrides run.
        subscription = createSubscription(host);
        listeners = new ArrayList();

        CdSectionCallbacks sectionCallbacks = host.getSectionCallbacks();
        if (sectionCallbacks != null) {
            listeners.add(sectionCallbacks);
        }

        // Inflated without attaching and then added explicitly, so rootView holds the section
        // frame itself.
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_details_section, parent, false);
        parent.addView(rootView);
        initTitle(title);
        sectionContainer = rootView.requireViewById(R.id.sectionContainer);
        sectionContainer.removeAllViews();
        // by default it is gone
        sectionContainer.setVisibility(View.GONE);
        bindData(data);
        // Content is inflated eagerly even while collapsed, so subclasses can reach their views
        // right after construction.
        ensureContentInflated();
    }

    public BaseCdSectionSubscription createSubscription(ContractDetailsHost host) {
        // Asks the host's contract details subscription for the section under getSectionKey,
        // passing the host activity.
        return host.getContractDetailsSubscription().getOrCreateSection(host.getHostActivity(), getSectionKey());
    }

    public ContractDetailsHost getHost() {
        return host;
    }

    @Override
    public PartitionFlags getMode() {
        return PartitionFlags.NONE;
    }

    public ContractDescription2 getSubscriptionModel() {
        return subscriptionModel;
    }

    @Override
    public FlagSet createCallbacks() {
        return new FlagSet();
    }

    private Control getUserModel() {
        return Control.getInstance();
    }

    public abstract void bindData(Object dataObj);

    /**
     * Changes state and visibility at once, with no animation and no callback events, unlike a
     * title tap.
     */
    public void setSectionExpanded(boolean visible) {
        setExpanded(visible);
        UiUtil.setVisibleOrGone(sectionContainer, visible);
    }

    public View initTitle(String title) {
        View sectionTitleContainer = rootView.findViewById(R.id.sectionTitleContainer);
        TextView textView;
        // A hidden title still gets its text and chevron set; only its container is made GONE.
        if (isTitleHidden()) {
            sectionTitleContainer.setVisibility(View.GONE);
        }
        textView = sectionTitleContainer.findViewById(R.id.sectionTitle);
        textView.setText(title);
        chevron = sectionTitleContainer.findViewById(R.id.sectionIndicator);
        if (expandable) {
            sectionTitleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again on every tap because setExpandable can turn expansion off
                    // after the listener is attached.
                    if (!expandable)  {
                        return;
                    }
                    Animation animation = sectionContainer.getAnimation();
                    // Taps are ignored while an earlier height animation is still running, so two
                    // animations never fight over the layout height.
                    if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
                        return;
                    }

                    final boolean expandedNow = isExpanded();
                    final int startHeight;
                    if (expandedNow) {
                        // Collapsing animates down from the current on-screen height.
                        startHeight = sectionContainer.getHeight();
                        setExpanded(false);
                    } else {
                        setExpanded(true);
                        // view needs to be visible to calculate its height
                        UiUtil.setVisibleOrGone(sectionContainer, true);
                        // Measures at the root's exact width with unbounded height to get the full
                        // content height, for example 400 px, which the expand animation grows
                        // towards.
                        sectionContainer.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        startHeight = sectionContainer.getMeasuredHeight();
                        // Shrinks the now-visible container to 1 px so it does not show at full
                        // size before the first animation frame.
                        sectionContainer.getLayoutParams().height = 1;
                    }

                    if (getSubscription() != null) {
                        // The subscription is refreshed with the new expanded state before the
                        // animation starts.
                        getSubscription().refreshWrapper(BaseCdSectionWrapper.this);
                    }

                    Animation anim = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            final int height;
                            // The last frame switches to WRAP_CONTENT so the content can resize
                            // later instead of staying fixed at the measured height.
                            if (interpolatedTime == 1) {
                                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            } else {
                                // k runs from 0 to 1 when expanding and from 1 to 0 when
                                // collapsing. With startHeight 400 and interpolatedTime 0.25, the
                                // height is 100 while expanding and 300 while collapsing.
                                float k = expandedNow ? (1 - interpolatedTime) : interpolatedTime;
                                height = (int) (startHeight * k);
                            }
                            sectionContainer.getLayoutParams().height = height;
                            sectionContainer.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }

                        @Override
                        public boolean willChangeTransformationMatrix() {
                            return false;
                        }
                    };
                    anim.setDuration(300);
                    anim.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // After a collapse the last frame has set WRAP_CONTENT again, so the
                            // container must be hidden or its full content would reappear.
                            if (expandedNow) {
                                sectionContainer.setVisibility(View.GONE);
                            }
                            // Hooks and callbacks receive the new state, not the state before the
                            // tap.
                            onExpandAnimationEnd(!expandedNow);
                            notifyEvent(Event.ANIMATION_FINISHED, !expandedNow);
                        }
                    });
                    sectionContainer.startAnimation(anim);
                    updateChevron(!expandedNow);
                    // Start notifications fire right after the animation is scheduled, before any
                    // frame is drawn.
                    onExpandAnimationStart(!expandedNow);
                    notifyEvent(Event.ANIMATION_STARTED, !expandedNow);
                }
            });
        } else {
            chevron.setVisibility(View.GONE);
        }
        return sectionTitleContainer;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isTitleHidden() {
        return false;
    }

    public void onSaveState(Bundle outState) {
    }

    public void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * The tap handler and setSectionExpanded both go through here, which updates the flag, makes
     * sure the content exists, turns the chevron and tells the subscription.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        ensureContentInflated();
        updateChevron(expanded);
        if (getSubscription() != null) {
            getSubscription().onStateChanged(expanded);
        }
    }

    public final void ensureContentInflated() {
        if (contentView == null) {
            // Attaching to the container makes inflate return the container, which is what
            // contentView then holds; the null check keeps the layout from being inflated twice.
            contentView = LayoutInflater.from(rootView.getContext()).inflate(layoutResId, sectionContainer, true);
            onContentInflated();
        }
    }

    public void onContentInflated() {

    }

    public void onExpandAnimationStart(boolean expanded) {
    }

    public void onExpandAnimationEnd(boolean expanded) {
    }

    @Override
    public void onRecordChanged(final Record record) {
        // Reposts through the host activity's runOnUiThread, which runs at once when already on
        // the UI thread and queues otherwise, so subclasses may touch views in
        // onRecordChangedOnUi.
        host.getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRecordChangedOnUi(record);
            }
        });
    }

    public void onRecordChangedOnUi(Record record) {
    }

    public BaseCdSectionSubscription getSubscription() {
        return subscription;
    }

    public void onSubscriptionUpdate(SecurityType type) {
    }

    public void onDataChanged() {
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public View getRootView() {
        return rootView;
    }

    public boolean isVisible() {
        // section wrapper is visible only if it's root view is visible
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        UiUtil.setVisibleOrGone(rootView, visible);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public final void updateChevron(boolean expanded) {
        chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
    }

    public enum Event {
        ANIMATION_STARTED,
        ANIMATION_FINISHED;
    }

    public final void notifyEvent(Event event, boolean expanded) {
        // Every listener gets the event in insertion order: ANIMATION_STARTED goes to
        // onSectionUpdated and ANIMATION_FINISHED to onSectionChanged.
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            CdSectionCallbacks listener = (CdSectionCallbacks) iterator.next();
            switch (event) {
                case ANIMATION_STARTED:
                    listener.onSectionUpdated(sectionKey, this, expanded);
                    break;
                case ANIMATION_FINISHED:
                    listener.onSectionChanged(sectionKey, this, expanded);
                    break;
            }
        }
    }

    public boolean isRecordTradable(Record record) {
        // True only when the record exists and is tradable, the auth store allows trading and the
        // client is not restricted.
        if (record == null) {
            return false;
        }
        return record.isTradable()
                && getUserModel().getAuthStore().isTradingAllowed()
                && !Client.getInstance2().isRestricted();
    }

    public int getPreferredHeight() {
        // A fixed 120 sp converted to pixels for the current display; subclasses can override it.
        return BaseUIUtil.spToPx(120);
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public ViewGroup getSectionContainer() {
        return sectionContainer;
    }
}
