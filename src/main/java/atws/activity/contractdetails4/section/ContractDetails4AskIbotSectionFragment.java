/*
 * Shows a section that invites the user to find information about the current contract through the
 * bot, with the bot's name in the label rendered as a tappable link. The section logic is created
 * on attach from the fragment arguments and released in onReleaseResources, and getSectionLogic
 * throws outside that window. onViewReady binds the icon, label and button, then builds the label,
 * and every record update rebuilds it through the same updateLabel path. Both the button and the
 * link call openQuoteDetails, which launches the bot for the section's record. No data
 * subscription is created for this section.
 */
package atws.activity.contractdetails4.section;

import app.contracts.ContractDescription2;

import resources.StringResources;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.activity.contractdetails.SubscriptionFactory;
import atws.activity.contractdetails4.ContractDetailsViewModel;
import atws.activity.contractdetails4.ContractDetails4Fragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RecordUiUtils;

import control.Record;
import control.FixTagChangesSet;
import control.Control;

import bot.BotLauncher;

import org.json.JSONException;

/**
 *  Section to display "Find Info about" option.
 */
public class ContractDetails4AskIbotSectionFragment extends BaseFragment<BaseSubscription> implements ContractDetails4Fragment {

    /**
     * Holds the section logic only between onAttachGuarded2 and onReleaseResources; it is null at
     * every other time.
     */
    public ContractDetails4SectionFragLogic logic;

    /**
     * Assigned in onViewReady; updateLabel dereferences it, so it must be set before any label
     * update.
     */
    public TextView ibotLabel;

    @Override
    public String loggerName() {
        return "ContractDetails4AskIbotSectionFragment";
    }

    @Override
    public ContractDetails4SectionFragLogic getSectionLogic() {
        // Reads the field once so the null check and the returned value refer to the same object.
        ContractDetails4SectionFragLogic logic = this.logic;
        if (logic == null) {
            throw new IllegalStateException("Fragment logic was not initialized");
        }
        return logic;
    }

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);
        // requireArguments throws if the fragment was created without an arguments bundle.
        logic = new ContractDetails4SectionFragLogic(requireArguments(), this);
    }

    /**
     * Ignores the record and change set and rebuilds the label from the contract held by the
     * section logic.
     */
    @Override
    public void updateRecordView(Record r, FixTagChangesSet fixChangesSet) {
        updateLabel();
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.contract_details_4_ask_ibot_section, container, false);
    }

    @Override
    public void onReleaseResources() {
        ContractDetails4SectionFragLogic logic = this.logic;
        // The host is detached before the field is cleared so the logic no longer holds a
        // reference to this fragment.
        if (logic != null) {
            logic.detachHost();
        }
        this.logic = null;
        super.onReleaseResources();
    }

    @Override
    public void clearRootView() {
        ContractDetails4SectionFragLogic logic = this.logic;
        if (logic != null) {
            // Only the refresh receiver is unregistered here; the logic object itself survives
            // until onReleaseResources.
            logic.unregisterRefreshReceiver();
        }
        super.clearRootView();
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey k, Object... params) {
        // Returning NONE means the section never requests market data of its own.
        return BaseSubscription.NONE;
    }

    @Override
    public SubscriptionFactory getTabConfig() {
        BaseActivity activity = getBaseActivity();
        // Returns null when the hosting activity does not implement SubscriptionFactory.
        return !(activity instanceof SubscriptionFactory) ? null : (SubscriptionFactory) activity;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        // IBOT icon is hidden in paper trading mode
        BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.ibot_icon), !Control.isPaperMode());
        ibotLabel = (TextView) view.findViewById(R.id.ibot_label);
        // The options flow is always hidden in this section; only the label and the single button
        // remain interactive.
        view.findViewById(R.id.ibot_options_flow).setVisibility(View.GONE);
        view.findViewById(R.id.ask_ibot_button).setOnClickListener(button -> openQuoteDetails(button));
        updateLabel();
    }

    @Override
    public ContractDetailsViewModel getContractDetailsLog() {
        return getSectionLogic().getMainModel();
    }

    /**
     * Formats the label once with the bot name, then again with the token "{1}" in its place, and
     * finds the token's index; because the text before the placeholder is the same in both, that
     * index is where the bot name starts. For example, if the two results were "Ask IBOT about
     * AAPL" and "Ask {1} about AAPL", the index is 4 and the link covers 4 to 8.
     */
    public final void updateLabel() {
        String ibotStringLabel = StringResources.getString(R.string.IBOT);
        ContractDescription2 contract = getSectionLogic().requireContractDetails().getDetailsModel();
        final String labelText = StringResources.formatString(R.string.FIND_INFO_ABOUT_X_1, RecordUiUtils.buildRecordTitle(contract), ibotStringLabel);
        // Skips rebuilding when the text is unchanged, so repeated record updates do not recreate
        // the span.
        if (!ibotLabel.getText().toString().equals(labelText)) {
            int ibotLabelTemplateIdx = StringResources.formatString(R.string.FIND_INFO_ABOUT_X_1, RecordUiUtils.buildRecordTitle(contract), "{1}").indexOf("{1}");
            SpannableString span = new SpannableString(labelText);
            span.setSpan(
                    new ClickableSpan() {
                        public void onClick(View view) {
                            openQuoteDetails(view);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // The link colour is resolved from the theme's colorPrimary on each
                            // draw, and the underline is removed.
                            ds.setColor(BaseUIUtil.getThemeColor(ibotLabel.getContext(), R.attr.colorPrimary));
                            ds.setUnderlineText(false);
                        }
                    },
                    ibotLabelTemplateIdx, ibotLabelTemplateIdx + ibotStringLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ibotLabel.setText(span);
            // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
            ibotLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public final void openQuoteDetails(View view) {
        // Launches the bot's "QuoteDetails" flow for the section's record, using the tapped view's
        // context.
        BotLauncher.start(view.getContext(), "QuoteDetails", getSectionLogic().getRecord(), null);
    }
}
