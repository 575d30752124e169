/*
 * Shows a contract details section that prompts the user to ask an assistant bot about the current
 * record. Once the content view is inflated, it hides the row title and fills the label with the
 * record title. It sets a four-line hint and wires a button that starts the bot for the host's
 * record through BotLauncher. bindData does nothing, so the content is fixed at inflation.
 */
package atws.activity.contractdetails2;

import resources.StringResources;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.contracts.ContractDescription2;
import app.logging.StringUtils;

import bot.BotLauncher;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.RecordUiUtils;

public class AskIBotSection extends BaseCdSectionWrapper {
    public static final CdSectionWrapperId askIBotType = CdSectionWrapperId.IBOT;

    public TextView iBotLabel;

    public AskIBotSection(ContractDetailsHost activity, ViewGroup sectionContainer, ContractDescription2 conId) {
        super(askIBotType.getId(), sectionContainer, activity, conId, R.layout.ask_ibot_layout, askIBotType.getCaptionResId());
    }

    @Override public void bindData(Object data) {
    }

    @Override public void onContentInflated() {
        View rootView = getRootView();
        rootView.findViewById(R.id.iBotRowTitle).setVisibility(View.GONE);

        iBotLabel = (TextView) rootView.findViewById(R.id.iBotRowLabel);
        setIBotLabelText(RecordUiUtils.buildRecordTitle(getSubscriptionModel()));

        TextView advOptions = (TextView) rootView.findViewById(R.id.iBotAdvOptions);
        advOptions.setText(R.string.MORE_MKT_DATA_ON_IBOT);
        advOptions.setLines(4);

        Button iBotButton = (Button) rootView.findViewById(R.id.askIBotLink);
        iBotButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The host activity and record are read when the button is clicked, not when the
                // view is inflated, so the bot gets whatever record the host holds at that moment.
                BotLauncher.start(getHost().getHostActivity(), "QuoteDetails", getHost().getRecord(), null);
            }
        });
    }

    public void setIBotLabelText(CharSequence recTitle) {
        // Does nothing while iBotLabel is still null, which is the case before onContentInflated
        // runs. recTitle must be non-null because toString is called on it.
        if (iBotLabel != null && !StringUtils.areEqual(iBotLabel.getText(), recTitle.toString())) {
            // The record title fills the placeholder of the localized GET_MORE_INFO_FROM_IBOT
            // format string.
            iBotLabel.setText(String.format(StringResources.getString(R.string.GET_MORE_INFO_FROM_IBOT), recTitle));
        }
    }
}
