/*
 * Builds and updates the trading buttons of a contract details order panel: buy, sell, swap,
 * options, forecast and open account. One of two button layouts is inflated into buttonsContainer,
 * chosen by shouldUseImpactLayout and remembered in useImpactLayout. bindTexts loads the tints,
 * wires the open-account button and performs the first inflation. updatePanel re-inflates when the
 * layout choice has changed, then sets each button's visibility, enabled state and listener from
 * the host's trading state and the record. The host is always treated as an OrderPanelContext.
 */
package app.contractdetails.view;

import resources.StringResources;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.TradingPermissionPanel;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.app.R;
import atws.impact.contractdetails3.components.ImpactTradingRestrictedBottomSheetDialog;
import atws.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.options.OptionTraderScreenEntryPoint;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrderDisplayUtil;

import com.google.android.material.button.MaterialButton;

import contractdetails.bottomsheet.OrderPanelContext;

import control.AppType;
import control.Record;

import java.util.List;

import portfolio.PositionUtils;

import utils.FeaturesHelper;
import utils.OrderUiUtils;

public class ImpactButtonsPanelAdapter extends TradingPermissionPanel {

    /**
     * Parent that each inflate call empties and refills; bindTexts looks it up before the first
     * inflation.
     */
    public ViewGroup buttonsContainer;
    /**
     * swapButton, optionsButton and eventTraderButton are replaced on every inflation, so
     * references taken before a layout switch point at detached views.
     */
    public MaterialButton swapButton;
    public MaterialButton optionsButton;
    /**
     * Records which layout is currently inflated; updatePanel compares it with
     * shouldUseImpactLayout to decide whether to re-inflate.
     */
    public boolean useImpactLayout;
    public MaterialButton eventTraderButton; // Forecast Trader button
    public View openAccountButton; // 开户按钮
    /**
     * Both tints are loaded in bindTexts and used by updatePanel for the greyed-out buy or sell
     * button of a record with leg ids.
     */
    public ColorStateList enabledTint;
    public ColorStateList disabledTint;

    // 公开的构造函数
    public ImpactButtonsPanelAdapter(final OrderPanelContext argCd3OrderPanel) {
        super(argCd3OrderPanel);
    }

    public static boolean isOptionsButtonShown(Record record) {
        return OptionTraderScreenEntryPoint.CD3_OPTIONS_BUTTON.shouldShow(record);
    }

    public final void setButtonIcon(MaterialButton v, int resId) {
        v.setIconResource(resId);
    }

    /**
     * Primary and secondary views must be MaterialButtons in both layouts. The yes/no link buttons
     * are optional and skipped when absent, and the forecast label is formatted from an A/B string
     * feature value.
     */
    public final void applyButtonLabels() {
        ((MaterialButton) primaryTextView).setText(R.string.BUY);
        ((MaterialButton) secondaryTextView).setText(R.string.SELL);
        swapButton.setText(R.string.IMPACT_SWAP);
        optionsButton.setText(R.string.IMPACT_OPTIONS);
        if (leftLinkView != null) {
            ((MaterialButton) leftLinkView).setText(R.string.BUY_YES);
        }
        if (rightLinkView != null) {
            ((MaterialButton) rightLinkView).setText(R.string.BUY_NO);
        }
        final String forecastTraderText = StringResources.format(R.string.FORECAST_TRADER_OPEN_AB_, FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_TRADER_LABEL.get());
        eventTraderButton.setText(forecastTraderText);
    }

    /**
     * && binds tighter than ||, so this reads: permissions enabled and trading allowed, and either
     * options shown with swap available or the hsbc app. Example: enabled, allowed, options shown,
     * no swap and not hsbc gives false, so the old layout is used.
     */
    public final boolean shouldUseImpactLayout() {
        return TradingPermissionUtils.isEnabled(((OrderPanelContext) host).getRecord()) &&
                ((OrderPanelContext) host).isTradingAllowed() && (isOptionsButtonShown(((OrderPanelContext) host).getRecord()) && ((OrderPanelContext) host).isSwapAvailable() || AppType.hsbc());
    }

    @Override
    public void addExtraViews() {}

    /**
     * Actions are available for non-demo accounts, and always in the hsbc app.
     */
    @Override
    public boolean canShowAction() {
        return OrderDisplayUtil.isNonDemoAccount() || AppType.hsbc();
    }

    /** 需要显示的按钮 */
    @Override
    public List getVisibleViews() {
        // Appends the four extra buttons to the list the base class returns, mutating that list.
        List v = super.getVisibleViews();
        v.add(swapButton);
        v.add(optionsButton);
        v.add(openAccountButton);
        v.add(eventTraderButton);
        return v;
    }

    /**
     * Only the button row, swap and options are hidden here; the base implementation is not
     * called.
     */
    @Override
    public void onNoRecord() {
        buttonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override
    public void setBlocksVisible(boolean isActive) {
        super.setBlocksVisible(isActive);
        eventTraderButton.setVisibility(View.GONE);
    }

    @Override
    public void hideTexts() {
        super.hideTexts();
        buttonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override
    public void bindViews() {
        // Keeps the fund account message hidden after every base bind.
        super.bindViews();
        BaseUIUtil.setVisibleOrGone(container.findViewById(R.id.fund_account_message), false);
    }

    @Override
    public void bindTexts() {
        super.bindTexts();
        enabledTint = ContextCompat.getColorStateList(((OrderPanelContext) host).getActivity(), R.color.impact_fg_basic_selector);
        disabledTint = BaseUIUtil.getThemeColorStateList(((OrderPanelContext) host).getActivity(), R.attr.impact_fg_disabled);

        // 开户按钮
        openAccountButton = container.findViewById(R.id.btn_open_account);
        openAccountButton.setOnClickListener(this::onOpenAccountClicked);

        buttonsContainer = container.findViewById(R.id.order_buttons_container);
        inflateButtons();

        bindViews();
    }

    @Override
    public String getLogTag() {
        return "ImpactButtonsPanelAdapter";
    }

    @Override
    public void resetPanel() {
        // Re-adds the panel's views in this fixed order, with the button row between the reasons
        // link and the empty state.
        container.removeAllViews();
        container.addView(reasonsLink);
        container.addView(buttonsContainer);
        container.addView(emptyStateView);
        container.addView(actionButton);
        container.addView(openAccountButton);
        container.addView(extraView);
    }

    @Override
    public void updatePanel() {
        if (useImpactLayout != shouldUseImpactLayout()) {
            // update layout on request
            inflateButtons();
        }

        super.updatePanel();

        final boolean shouldShowOptionsButton = isOptionsButtonShown(((OrderPanelContext) host).getRecord());

        if (((OrderPanelContext) host).isTradingAllowed()) {
            buttonsContainer.setVisibility(View.VISIBLE);
            Record rec = ((OrderPanelContext) host).getRecord();
            if (TradingPermissionUtils.isEnabled(rec)) {
                if (((OrderPanelContext) host).isSwapAvailable()) {
                    swapButton.setVisibility(View.VISIBLE);
                    boolean enabled = ((OrderPanelContext) host).isSwapEnabled();
                    swapButton.setEnabled(enabled);
                    // The action listener is attached only when swap is enabled.
                    if (enabled) {
                        swapButton.setOnClickListener(this.actionClickListener);
                    }
                } else {
                    swapButton.setVisibility(View.GONE);
                }

                if (shouldShowOptionsButton) {
                    optionsButton.setVisibility(View.VISIBLE);
                } else {
                    optionsButton.setVisibility(View.GONE);
                }
                // The options listener is set whether or not the button is visible.
                optionsButton.setOnClickListener(this.actionClickListener);

                // Records with leg ids get special handling: with a non-zero value one side is
                // greyed and wired to reasons, otherwise the reasons link replaces the whole row.
                boolean showGray = rec.getLegIds() != null;
                if (showGray) {
                    if (PositionUtils.hasNonZeroValue(rec)) {
                        // A negative id selects the sell button and sell text; otherwise the buy
                        // button and buy text are used.
                        boolean showSell = PositionUtils.hasNegativeId(rec);
                        // For a three-letter label, s has length 5, so the first bullet spans
                        // [0,1) and is made transparent, while the last spans [4,5) and is raised,
                        // coloured with the negative colour and made bold.
                        String s = "\u2022" + StringResources.getString(showSell ? R.string.SELL : R.string.BUY) + "\u2022";
                        SpannableString ferq = new SpannableString(s);
                        // 调整末尾 "•" 字符的垂直位置
                        ferq.setSpan(new BaselineShiftSpan(), ferq.length() - 1, ferq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ferq.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColorForView(primaryTextView, R.attr.impact_negative)),
                                ferq.length() - 1,
                                ferq.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ferq.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ferq.setSpan(new StyleSpan(Typeface.BOLD), ferq.length() - 1, ferq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        MaterialButton v = (MaterialButton) (showSell ? secondaryTextView : primaryTextView);
                        // Outside hsbc, the impact layout swaps in the inactive icon; the old
                        // layout and hsbc tint the background with disabledTint instead.
                        if (!AppType.hsbc() && useImpactLayout) {
                            setButtonIcon(v, showSell ? R.drawable.btn_impact_order_sell_inactive : R.drawable.btn_impact_order_buy_inactive);
                        } else {
                            ViewCompat.setBackgroundTintList(v, disabledTint);
                        }
                        // The greyed button is wired to the reasons listener in place of its usual
                        // action.
                        v.setOnClickListener(this.reasonsClickListener);
                        v.setText(ferq);
                        v.setTextColor(enabledTint);

                        reasonsLink.setVisibility(View.GONE);
                    } else {
                        // With no value, the reasons link replaces the row, both trade buttons and
                        // options.
                        reasonsLink.setVisibility(View.VISIBLE);
                        buttonsContainer.setVisibility(View.GONE);
                        ((MaterialButton) primaryTextView).setVisibility(View.GONE);
                        ((MaterialButton) secondaryTextView).setVisibility(View.GONE);
                        optionsButton.setVisibility(View.GONE);
                    }
                } else {
                    reasonsLink.setVisibility(View.GONE);
                }

                // Halted records keep their info and get the forecast button wired to the action
                // listener; records that are not halted hide the info.
                final Record orderRec = ((OrderPanelContext) host).getRecord();
                if (!orderRec.isHalted()) {
                    hideInfo();
                } else {
                    eventTraderButton.setOnClickListener(this.actionClickListener);
                }
            }
        } else if (shouldShowOptionsButton) {
            // Without trading permission, only the options button is shown and wired when
            // isOptionsButtonShown holds.
            emptyStateView.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.VISIBLE);
            swapButton.setVisibility(View.GONE);
            ((MaterialButton) primaryTextView).setVisibility(View.GONE);
            ((MaterialButton) secondaryTextView).setVisibility(View.GONE);
            optionsButton.setVisibility(View.VISIBLE);
            optionsButton.setOnClickListener(this.actionClickListener);

            hideInfo();
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsDialog(CharSequence reasons) {
        return ImpactTradingRestrictedBottomSheetDialog.newInstance(reasons);
    }


    @Override
    public void updateDetails(Record rec) {
        super.updateDetails(rec);
        // The forecast button is visible exactly when isForecastDisabled returns true for this
        // record.
        BaseUIUtil.setVisibleOrGone(eventTraderButton, OrderUtils.isForecastDisabled(rec));
    }

    /**
     * Inflates the old layout with container supplying layout params but not attached, then adds
     * it to buttonsContainer; views are found through container afterwards. Swap, options and
     * forecast come from ViewStubs, and globalTrader inflates those stubs under the swap button
     * theme overlay. Each re-inflation brings fresh stubs, so each stub is inflated once.
     */
    public final void inflateOldButtons() {
        buttonsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(buttonsContainer.getContext());
        View inflated = inflater.inflate(R.layout.contract_details_3_trading_buttons_old, container, false);
        buttonsContainer.addView(inflated);
        buttonsContainer.requestLayout();

        primaryTextView = container.findViewById(R.id.btn_buy);
        secondaryTextView = container.findViewById(R.id.btn_sell);

        leftLinkView = container.findViewById(atws.app.R.id.buy_yes);
        rightLinkView = container.findViewById(atws.app.R.id.buy_no);

        if (AppType.globalTrader()) {
            ((MaterialButton) secondaryTextView).setBackgroundTintList(
                    AppCompatResources.getColorStateList(((MaterialButton) secondaryTextView).getContext(), R.color.impact_red_selector));
        }
        ViewStub stub = container.findViewById(R.id.btn_swap);
        if (AppType.globalTrader()) {
            stub.setLayoutInflater(
                    LayoutInflater.from(new ContextThemeWrapper(stub.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        swapButton = (MaterialButton) stub.inflate();

        ViewStub stub2 = container.findViewById(R.id.btn_options);
        if (AppType.globalTrader()) {
            stub2.setLayoutInflater(
                    LayoutInflater.from(new ContextThemeWrapper(stub2.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        optionsButton = (MaterialButton) stub2.inflate();

        ViewStub eventTraderViewStub = container.findViewById(R.id.event_trader_link);
        if (AppType.globalTrader()) {
            eventTraderViewStub.setLayoutInflater(LayoutInflater.from(new ContextThemeWrapper(eventTraderViewStub.getContext(),
                    R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        eventTraderButton = (MaterialButton) eventTraderViewStub.inflate();

        applyButtonLabels();
    }

    /**
     * Picks the hsbc or impact button layout and, unlike the old path, finds swap, options and
     * forecast directly rather than through stubs; swap and options visibility is set here from
     * the host state.
     */
    public final void inflateNewButtons() {
        buttonsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(buttonsContainer.getContext());
        View inflated = inflater.inflate(AppType.hsbc() ? R.layout.hsbc_trading_buttons : R.layout.impact_trading_buttons, container, false);
        buttonsContainer.addView(inflated);
        buttonsContainer.requestLayout();


        primaryTextView = container.findViewById(R.id.btn_buy);
        secondaryTextView = container.findViewById(R.id.btn_sell);

        swapButton = container.findViewById(R.id.btn_swap);
        eventTraderButton = container.findViewById(R.id.event_trader_link);

        leftLinkView = container.findViewById(atws.app.R.id.buy_yes);
        rightLinkView = container.findViewById(atws.app.R.id.buy_no);

        BaseUIUtil.setVisibleOrGone(swapButton, ((OrderPanelContext) host).isSwapAvailable());
        // Runs before applyButtonLabels, so it tests the layout file's own swap text; a label with
        // an inner space is allowed two lines.
        if (swapButton.getText().toString().trim().contains(" ")) {
            swapButton.setMaxLines(2);
        }
        optionsButton = container.findViewById(R.id.btn_options);

        BaseUIUtil.setVisibleOrGone(optionsButton, isOptionsButtonShown(((OrderPanelContext) host).getRecord()));

        applyButtonLabels();

        // hsbc uses the inverse icons throughout. Other apps use the btn_impact drawables, and
        // globalTrader also gives the sell button red text and its own icon.
        if (AppType.hsbc()) {
            setButtonIcon((MaterialButton) primaryTextView, R.drawable.ic_impact_order_buy_inverse);
            setButtonIcon((MaterialButton) secondaryTextView, R.drawable.ic_impact_order_sell_inverse);
            setButtonIcon(optionsButton, R.drawable.ic_impact_order_options);
            setButtonIcon(eventTraderButton, R.drawable.ic_impact_order_buy_inverse);
            if (leftLinkView != null) {
                setButtonIcon((MaterialButton) leftLinkView, R.drawable.ic_impact_order_buy_inverse);
            }
            if (rightLinkView != null) {
                setButtonIcon((MaterialButton) rightLinkView, R.drawable.ic_impact_order_buy_inverse);
            }
        } else {
            setButtonIcon((MaterialButton) primaryTextView, R.drawable.btn_impact_order_buy);
            if (AppType.globalTrader()) {
                ((MaterialButton) secondaryTextView).setTextColor(
                        AppCompatResources.getColorStateList(((MaterialButton) secondaryTextView).getContext(), R.color.impact_red_selector));
                setButtonIcon((MaterialButton) secondaryTextView, R.drawable.btn_impact_order_sell_gt);
            } else {
                setButtonIcon((MaterialButton) secondaryTextView, R.drawable.btn_impact_order_sell);
            }

            setButtonIcon(optionsButton, R.drawable.btn_impact_order_options);
            setButtonIcon(eventTraderButton, R.drawable.btn_impact_order_buy);
            if (leftLinkView != null) {
                setButtonIcon((MaterialButton) leftLinkView, R.drawable.btn_impact_order_buy);
            }
            if (rightLinkView != null) {
                setButtonIcon((MaterialButton) rightLinkView, R.drawable.btn_impact_order_buy);
            }
        }

        // In both branches the swap icon is set last, from OrderUiUtils.
        setButtonIcon(swapButton, OrderUiUtils.getPrimaryTitleRes());
    }

    public final void inflateButtons() {
        // Records the choice before inflating, so later updatePanel calls compare against the
        // layout actually shown.
        useImpactLayout = shouldUseImpactLayout();
        if (useImpactLayout) {
            inflateNewButtons();
        } else {
            inflateOldButtons();
        }
    }
    // 开户按钮点击
    public final void onOpenAccountClicked(View v) {
        // Shows the open-account sheet with an empty tag on the host activity's support fragment
        // manager.
        ImpactNonClientOpenAccountBottomSheetDialog.create()
                .show(((OrderPanelContext) host).getActivity().getSupportFragmentManager(),  "");
    }

    /**
     * Raises text by a third of the ascent; Paint.ascent is negative, so adding it moves glyphs
     * up. Example: an ascent of -27 gives a shift of -9 pixels. Neither override calls super, so
     * SuperscriptSpan's own shift is not applied.
     */
    public static class BaselineShiftSpan extends SuperscriptSpan {
        @Override public void updateDrawState(TextPaint tp) {
            tp.baselineShift += (int) (tp.ascent() / 3);
        }

        @Override public void updateMeasureState(TextPaint textPaint) {
            textPaint.baselineShift += (int) (textPaint.ascent() / 3);
        }
    }
}
