/*
 * Builds and refreshes a panel inside the host's buttons container that reflects a record's
 * trading permission. The constructor finds the text and button views in the container, rebuilds
 * the container in a fixed order, then runs updatePanel. updatePanel decides which texts, links,
 * action button, reasons link and empty-state view are shown from four inputs: host availability,
 * the shared updating flag, the record's permission value and the account session. It also records
 * whether anything is left visible. Clicks on the action views open the enable-trading page, other
 * clicks go to the host, and the reasons link opens a dialog that subclasses build.
 */
package atws.activity.contractdetails;

import app.logging.Logger;
import app.resources.ViewIds;
import utils.ConfigHolder;
import utils.PrefixedLogger2;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;
import portfolio.PositionUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import control.AllowedFeatures;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import links2.LinkButtons;
import links.LinksDescriptor;

abstract public class TradingPermissionPanel {

    /**
     * Shared by every panel; while it is set and ConfigHolder is active, updatePanel treats the
     * record as enabled whatever its permission value.
     */
    public static final AtomicBoolean updating = new AtomicBoolean();

    public ViewGroup container;
    public View extraView;
    public TextView actionButton;
    public TextView emptyStateView;
    public TextView primaryTextView;
    public TextView secondaryTextView;
    public TextView leftLinkView;
    public TextView rightLinkView;
    public View reasonsLink;
    /**
     * Rewritten by each updatePanel and read by isEmpty; true when no view from getVisibleViews is
     * visible.
     */
    public boolean hasNoVisibleViews;
    public final PanelHost host;
    public final Logger logger;

    /**
     * Ids whose clicks open the enable-trading page; clicks on any other view, such as the texts
     * or links, go to PanelHost.onButtonClicked.
     */
    public final static List actionButtonIds = Arrays.asList(
            ViewIds.action_button, ViewIds.extra_view, ViewIds.extra_action_button
    );

    public final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // viewId is boxed, so contains compares it by Integer value against the three ids.
            if (TradingPermissionPanel.getButtonIds().contains(viewId)) {
                TradingPermissionUtils.openEnableTradeForRecord(host.getRecord(), host.getActivity());
            } else {
                host.onButtonClicked(viewId);
            }
            // Relayout is requested after every click because the host or the opened page may
            // change the panel's views.
            container.requestLayout();
        }
    };

    public static List getButtonIds() {
        return actionButtonIds;
    }

    public final View.OnClickListener reasonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The reasons are joined with newlines and parsed as HTML before the dialog receives
            // them.
            CharSequence htmlText = TradingPermissionUtils.toHtmlText(host.getRecord().getRestrictionReasons());
            createReasonsDialog(htmlText)
                    .show(host.getActivity().getSupportFragmentManager(), "TRADING_INELIGIBILITY_REASONS_TAG");
        }
    };

    public TradingPermissionPanel(PanelHost host) {
        this.host = host;
        this.logger = new PrefixedLogger2(getLogTag() + "@" + hashCode());

        View buttonsPanel = host.getButtonsPanel();

        // A null panel is logged and rejected with IllegalArgumentException, so a panel never
        // exists without a container.
        if (buttonsPanel == null) {
            getLogger().error(".constructor buttonsPanelContainer is null. Initialization stopped");
            throw new IllegalArgumentException();
        }

        // The buttons panel must be a ViewGroup; any other View type fails this cast.
        container = (ViewGroup) buttonsPanel;

        // Views are found first, while they are still children of the container, because
        // resetPanel removes every child before re-adding the bound ones.
        bindTexts();
        resetPanel();
        updatePanel();
    }

    public void resetPanel() {
        // Children are removed first because addView rejects a view that still has a parent; views
        // that were not found at bind time stay out.
        container.removeAllViews();
        layoutPanel();
    }

    public void layoutPanel() {
        // When the user pays for market data, the secondary text is placed above the primary one;
        // otherwise the primary text comes first.
        boolean isPaidForMd = ConfigStorage.instance.isPaidForMd();
        addIfPresent(reasonsLink);

        if (isPaidForMd) {
            addIfPresent(secondaryTextView);
            addIfPresent(primaryTextView);
        } else {
            addIfPresent(primaryTextView);
            addIfPresent(secondaryTextView);
        }

        // Subclass views go after the texts and before the empty state, action button and extra
        // view.
        addExtraViews();
        addIfPresent(emptyStateView);
        addIfPresent(actionButton);
        addIfPresent(extraView);
    }

    public final void addIfPresent(View v) {
        if (v != null)  {
            container.addView(v);
        }
    }

    public abstract void addExtraViews();

    /**
     * Subclasses can return false to stop the deposit link from being bound for denied records.
     */
    public boolean canShowAction() {
        return true;
    }


    /**
     * emptyStateView and the left and right links are not in this list, so an empty state shown
     * alone still counts as no visible views.
     */
    public List getVisibleViews() {
        List visibleViews = new ArrayList();
        visibleViews.add(primaryTextView);
        visibleViews.add(secondaryTextView);
        visibleViews.add(actionButton);
        visibleViews.add(extraView);
        visibleViews.add(reasonsLink);
        return visibleViews;
    }

    public boolean isEmpty() {
        return hasNoVisibleViews;
    }

    public View getContainer() {
        return container;
    }

    /** Whether the panel's container is shown. */
    public boolean isVisible() {
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public abstract void onNoRecord();

    public void hideInfo() {
        setBlocksVisible(false);
    }

    public void setBlocksVisible(boolean visible) {
        BaseUIUtil.setVisibleOrGone(leftLinkView, visible);
        BaseUIUtil.setVisibleOrGone(rightLinkView, visible);
    }

    public void hideTexts() {
        // Both text views must have been found; there is no null check here.
        primaryTextView.setVisibility(View.GONE);
        secondaryTextView.setVisibility(View.GONE);
    }

    /**
     * action_button and reasons_link must exist in the container because listeners are set on them
     * without checks; extra_view and extra_action_button may be absent.
     */
    public void bindViews() {
        emptyStateView = container.findViewById(ViewIds.empty_state);

        actionButton = container.findViewById(ViewIds.action_button);
        actionButton.setOnClickListener(actionClickListener);

        reasonsLink = container.findViewById(ViewIds.reasons_link);
        reasonsLink.setOnClickListener(reasonsClickListener);

        extraView = container.findViewById(ViewIds.extra_view);
        View extraActionButton = container.findViewById(ViewIds.extra_action_button);
        if (extraActionButton != null) {
            extraActionButton.setOnClickListener(actionClickListener);
        }
    }

    public void bindTexts() {
        primaryTextView = container.findViewById(ViewIds.primary_text);
        secondaryTextView = container.findViewById(ViewIds.secondary_text);
        leftLinkView = container.findViewById(ViewIds.left_link);
        rightLinkView = container.findViewById(ViewIds.right_link);
        bindViews();
    }

    public Logger getLogger() {
        return logger;
    }

    public abstract String getLogTag();

    /**
     * Has three outcomes: an unavailable host hides everything except the reasons link or empty
     * state; an enabled or updating record shows its details; otherwise the permission value
     * decides between the action button, the deposit link and the reasons link or empty state.
     */
    public void updatePanel() {
        if (host.isAvailable()) {
            if (leftLinkView != null) {
                leftLinkView.setOnClickListener(actionClickListener);
            }
            if (rightLinkView != null) {
                rightLinkView.setOnClickListener(actionClickListener);
            }
            primaryTextView.setVisibility(View.VISIBLE);
            primaryTextView.setOnClickListener(actionClickListener);
            secondaryTextView.setVisibility(View.VISIBLE);
            secondaryTextView.setOnClickListener(actionClickListener);
            emptyStateView.setVisibility(View.GONE);
            reasonsLink.setVisibility(View.GONE);

            Record regular = host.getRecord();

            // Enabled means a permission value of 1 or no value at all; during an update with
            // ConfigHolder active, the first branch is taken regardless of the value.
            if ((updating.get() && ConfigHolder.instance().isActive()) || TradingPermissionUtils.isEnabled(regular)) {
                BaseUIUtil.setVisibleOrGone(extraView, false);
                actionButton.setVisibility(View.GONE);
                // Supported records get their forecast links from updateDetails, while unsupported
                // ones get no links.
                if (regular.isSupported()) {
                    hideTexts();
                    updateDetails(regular);
                } else {
                    hideInfo();
                }
            } else {
                hideTexts();
                hideInfo();

                // Without an account session no action is offered, leaving only the reasons link
                // or empty state below.
                if (!AllowedFeatures.hasAccountSession()) {
                    BaseUIUtil.setVisibleOrGone(extraView, false);
                    actionButton.setVisibility(View.GONE);
                } else {
                    // A value of 0 shows the enable button; -1 binds the deposit link when
                    // canShowAction allows it; any other value, for example 2, is logged and shows
                    // neither.
                    if (TradingPermissionUtils.hasNoPermission(regular)) {
                        BaseUIUtil.setVisibleOrGone(extraView, false);
                        actionButton.setVisibility(View.VISIBLE);
                    } else if (canShowAction() && TradingPermissionUtils.isDenied(regular)) {
                        actionButton.setVisibility(View.GONE);
                        if (extraView != null) {
                            LinkButtons.bind(extraView, LinksDescriptor.TRANSFER_FUNDS_DEPOSIT, null);
                        }
                    } else {
                        actionButton.setVisibility(View.GONE);
                        BaseUIUtil.setVisibleOrGone(extraView, false);
                        getLogger().error(".showPanelUpdate Invalid hasTradingPermission value = " + regular.getQuantity());
                    }
                }

                // Reached only when no action is shown: a non-null reasons array shows the reasons
                // link, otherwise the empty state appears, and an empty but non-null array still
                // counts as having reasons.
                if (actionButton.getVisibility() == View.GONE && (extraView == null || extraView.getVisibility() == View.GONE)) {
                    String[] restrictions = regular.getRestrictionReasons();
                    boolean hasReasons = restrictions != null;
                    BaseUIUtil.setVisibleOrGone(reasonsLink, hasReasons);
                    BaseUIUtil.setVisibleOrGone(emptyStateView, !hasReasons);
                }
            }
        } else {
            primaryTextView.setVisibility(View.GONE);
            secondaryTextView.setVisibility(View.GONE);

            actionButton.setVisibility(View.GONE);
            BaseUIUtil.setVisibleOrGone(extraView, false);

            hideInfo();

            // onNoRecord runs before the reasons check, and host.getRecord() is still used
            // afterwards, so the host must return a record even when it is unavailable.
            onNoRecord();

            String[] restrictions = host.getRecord().getRestrictionReasons();
            boolean hasReasons = restrictions != null;
            BaseUIUtil.setVisibleOrGone(reasonsLink, hasReasons);
            BaseUIUtil.setVisibleOrGone(emptyStateView, !hasReasons);
        }

        // The first visible view clears the flag; null entries are skipped.
        hasNoVisibleViews = true;
        for (View v : (List<View>) getVisibleViews()) {
            if (v != null && v.getVisibility() == View.VISIBLE) {
                hasNoVisibleViews = false;
                break;
            }
        }
        container.requestLayout();
    }

    /**
     * Acts only for enabled records. When reasons exist it shows the reasons link and hides the
     * texts; if PositionUtils finds a non-zero value, it shows one text chosen by hasNegativeId
     * and the left and right links. Without reasons it only hides the link.
     */
    public void updateFooter() {
        Record regular = host.getRecord();

        if (TradingPermissionUtils.isEnabled(regular)) {
            if (regular.getRestrictionReasons() != null) {
                reasonsLink.setVisibility(View.VISIBLE);
                hideTexts();
                boolean hasNonZeroValues = PositionUtils.hasNonZeroValue(regular);
                if (hasNonZeroValues) {
                    boolean hasNegativeId = PositionUtils.hasNegativeId(regular);
                    BaseUIUtil.setVisibleOrGone(primaryTextView, hasNegativeId);
                    BaseUIUtil.setVisibleOrGone(secondaryTextView, !hasNegativeId);
                }
                // When there are no non-zero values, the left and right links are hidden as well.
                setBlocksVisible(hasNonZeroValues);
            } else {
                reasonsLink.setVisibility(View.GONE);
            }
        }
    }

    public void updateDetails(Record regular) {
        // When forecast is enabled, both links are shown, but each is enabled only if the record
        // has that link.
        if (OrderUtils.isForecastEnabled(regular)) {
            BaseUIUtil.setVisibleOrGone(leftLinkView, true);
            BaseUIUtil.setVisibleOrGone(rightLinkView, true);

            BaseUIUtil.setEnabledWithAlpha(leftLinkView, regular.getLeftLink() != null);
            BaseUIUtil.setEnabledWithAlpha(rightLinkView, regular.getRightLink() != null);
        } else {
            BaseUIUtil.setVisibleOrGone(leftLinkView, false);
            BaseUIUtil.setVisibleOrGone(rightLinkView, false);
        }
    }

    public abstract BaseTradingRestrictedBottomSheetDialog createReasonsDialog(CharSequence htmlText);


    /**
     * Callbacks the panel needs from its owner; getButtonsPanel must return a non-null ViewGroup
     * when the panel is built.
     */
    public interface PanelHost {

        Record getRecord();

        void onButtonClicked(int buttonId);

        boolean isAvailable();

        View getButtonsPanel();

        FragmentActivity getActivity();

        default boolean shouldHideButtons() {
            return false;
        }
    }
}
