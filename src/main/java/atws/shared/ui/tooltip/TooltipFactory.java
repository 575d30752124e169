/*
 * Builds the onboarding and hint tooltips for each TooltipType, returning a configured TextTooltip
 * or null when nothing should be shown. A lazily created shared instance reads the last upgrade
 * state from ConfigStorage, and isUpgradePending compares it with the UPGRADE code name to gate
 * the chart trader and watchlist library hints. createTooltip first refuses any type that reports
 * itself as already shown. It then picks the layout, texts, highlight mode and colors per type,
 * varying some of them by AppType. For the account menu introduction it also wires tap-to-hide
 * handlers through styleTooltipView before returning.
 */
package atws.shared.ui.tooltip;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import control.AppType;
import control.Control;

import utils.OrderUiUtils;

public class TooltipFactory {

    /**
     * Holds the shared factory; getInstance fills it on first use and returns the same object
     * afterwards.
     */
    public static TooltipFactory instance = null;
    /**
     * Read once, when the factory is constructed, so the shared instance does not see later
     * changes to the stored upgrade state; isUpgradePending looks only at this copy.
     */
    public String upgradeCode = ConfigStorage.instance.getLastUpgradeState();

    /**
     * Creates the factory on the first call and returns that same object on every later call.
     */
    public static TooltipFactory getInstance() {
        if (instance == null){
            instance = new TooltipFactory();
        }
        return instance;
    }

    /**
     * Plain alias of createTooltip; like it, this can return null, so callers must check the
     * result before showing it.
     */
    public Tooltip create(Context context, TooltipType type, int arrowPosition) {
        return createTooltip(context, type, arrowPosition);
    }

    public Tooltip createTooltip(Context context, TooltipType type, int arrowPosition) {
        // A type that reports itself as already shown never gets a tooltip, whatever its case
        // below.
        if (type.isShown()) {
            return null;
        }
        // Types without a case here fall to default and yield null, as do the gated cases whose
        // conditions fail.
        switch (type) {
            case ALERTS_NEW_FLOW:
                return new TextTooltip.Builder(context, arrowPosition)
                        .setLayoutRes(LayoutIds.alerts_create_flow_tooltip)
                        .setMessage(StringResources.getString(StringIds.AC_CHARTING_CHANGE))
                        .setHighlightMode(TextTooltip.HighlightMode.CIRCULAR)
                        .setType(type)
                        .setConsumeTouch(true)
                        .build();
            case HOT_NEWS:
                // An anonymous subclass makes getFixedWidth return the news_bubble_width dimension
                // for this tooltip only.
                return new TextTooltip(context, StringResources.getString(StringIds.HOT_NEWS),
                    StringResources.getString(StringIds.HOT_NEWS_DESCRIPTION),
                    arrowPosition, TextTooltip.HighlightMode.CIRCULAR, type, true) {
                    @Override
                    public int getFixedWidth() {
                        return StringResources.getDimension(DimenRes.news_bubble_width);
                    }
                };
            case CHART_TRADER:
                // Shown only while an upgrade is pending: a stored code equal to UPGRADE's code
                // name yields the tooltip, and any other code, including null, yields null.
                if (isUpgradePending()) {
                    return new TextTooltip(context, ResourceIds.chart_trader_icon, StringResources.getString(StringIds.CHARTTRADER_POPUP_TITLE),
                            StringResources.getString(StringIds.CHARTTRADER_POPUP), arrowPosition,
                            TextTooltip.HighlightMode.CIRCULAR, type, true);
                } else {
                    return null;
                }
            case TAPPABLE_COLUMN_INTRO:
            case TAPPABLE_COLUMN_INFO:
                // Both tappable-column types share one tooltip with an empty title; the extra
                // color is supplied only for the hsbc app type, and null is passed otherwise.
                TextTooltip textTooltip = new TextTooltip(context, "", StringResources.getString(StringIds.TAPPABLE_COLUMNS_INFO_TEXT), null, arrowPosition, TextTooltip.HighlightMode.NONE, type, LayoutIds.option_chain_tappable_column_tooltip, BaseUIUtil.getColor(context, ColorIds.tooltip_text_dark), AppType.hsbc() ? BaseUIUtil.getColor(context, ColorIds.tooltip_text_dark_linkText) : null, true);
                return textTooltip;
            case LOGIN_PAPER_LIVE:
                // Layout and text color switch together on AppType.impact(), while only the hsbc
                // app type gets the primaryBlue second color.
                TextTooltip paperLoginTooltip = new TextTooltip(context, "", StringResources.getString(StringIds.LOGIN_PAPER_TOOLTIP_TEXT), null, arrowPosition, TextTooltip.HighlightMode.NONE, type, AppType.impact() ? LayoutIds.option_chain_tappable_column_tooltip : LayoutIds.login_paper_tooltip_layout, BaseUIUtil.getColor(context, AppType.impact() ? ColorIds.tooltip_text_dark : ColorIds.warm_grey), AppType.hsbc() ? BaseUIUtil.getColor(context, ColorIds.primaryBlue) : null, true);
                return paperLoginTooltip;
            case WATCHLIST_LIBRARY:
                // Both conditions must hold: the auth store must report the watchlist library, and
                // an upgrade must be pending.
                if (Control.getInstance().getAuthStore().hasWatchlistLibrary() && isUpgradePending()) {
                    return new TextTooltip(context, StringResources.getString(StringIds.WATCHLIST_LIBRARY_NOTIFICATION_TITLE),
                            StringResources.getString(StringIds.WATCHLIST_LIBRARY_NOTIFICATION_TEXT), arrowPosition,
                            TextTooltip.HighlightMode.CIRCULAR, type, false);
                } else {
                    return null;
                }
            case ACCOUNT_MENU_INTRODUCTION:
                TextTooltip accountMenuIntro =
                    new TextTooltip(context,
                        StringResources.getString(StringIds.NAVBAR_INTRO_TITLE),
                        StringResources.getString(StringIds.NAVBAR_INTRO_TEXT),
                        null,
                        arrowPosition,
                        TextTooltip.HighlightMode.NONE,
                        type,
                        LayoutIds.main_menu_introduction_tooltip_layout,
                        BaseUIUtil.getColor(context, ColorIds.tooltip_text_dark),
                        null,
                        false);
                // No drawable is passed, so styleTooltipView only installs the tap-to-hide
                // listeners here.
                styleTooltipView(accountMenuIntro, null);
                return accountMenuIntro;
            case MFUND_EXCHANGE_AD:
                String mfundText = StringResources.getString(StringIds.mfund_exchange_ad);
                String mfundTextStyled = StringResources.getString(StringIds.calendar_warranty_primary);
                SpannableStringBuilder mfundTextSpannable = new SpannableStringBuilder(mfundText);
                // The whole ad text goes into the spannable, and a second resource string is
                // handed to applyBoldSpan with it; the spannable then takes the place of the plain
                // message, which is passed as null.
                OrderUiUtils.helper.applyBoldSpan(mfundTextSpannable, mfundText, mfundTextStyled);

                TextTooltip mfundAd = new TextTooltip(context, "", null, mfundTextSpannable,
                    arrowPosition, TextTooltip.HighlightMode.NONE, type,
                    AppType.impact() ? LayoutIds.option_chain_tappable_column_tooltip : LayoutIds.ad_layout,
                    BaseUIUtil.getColor(context, AppType.impact() ? ColorIds.tooltip_text_dark : ColorIds.warm_grey),
                    BaseUIUtil.getColor(context, ColorIds.primaryBlue), true);
                return mfundAd;
            case PROTECT_POSITION:
                 // This case uses the builder with its own layout and an OK button label, consumes
                 // touches and does not highlight the anchor.
                 return new TextTooltip.Builder(context, arrowPosition)
                        .setLayoutRes(LayoutIds.protect_position_tooltip_layout)
                        .setMessage(StringResources.getString(StringIds.PROTECT_POSITION_TOOLTIP_MESSAGE))
                        .setButtonText(StringResources.getString(StringIds.OKAY))
                         .setHighlightMode(TextTooltip.HighlightMode.NONE)
                        .setType(type)
                        .setConsumeTouch(true)
                        .build();
            case PRESET_ERROR_HELP: return new TextTooltip(context, "", StringResources.getString(StringIds.PRESET_ERROR_HELP_TEXT), null, arrowPosition, TextTooltip.HighlightMode.NONE, type, LayoutIds.findable_tooltip_layout, BaseUIUtil.getColor(context, ColorIds.gray90), null, true);
            default: return null;
        }
    }

    /**
     * equals is called on the constant, so a null upgradeCode gives false rather than throwing.
     */
    public final boolean isUpgradePending() {
        return BaseTwsPlatform.UpgradeState.UPGRADE.codeName().equals(upgradeCode);
    }

    // Hides the tooltip when its view or its message is tapped and tints the drawable to the message color.
    public final void styleTooltipView(final TextTooltip accountMenuIntro, Drawable isalUpSmall) {
        accountMenuIntro.getContentView().setOnClickListener(view -> accountMenuIntro.hide());
        // Assumes the content view holds a TextView with the tooltip_message id; that view's
        // default text color is the one the drawable is tinted with.
        TextView accountMenuIntroTextView = (TextView) accountMenuIntro.getContentView().findViewById(ViewIds.tooltip_message);
        if (isalUpSmall != null) {
            isalUpSmall.setTint(accountMenuIntroTextView.getTextColors().getDefaultColor());
        }
        accountMenuIntroTextView.setOnClickListener(view -> accountMenuIntro.hide());
    }
}
