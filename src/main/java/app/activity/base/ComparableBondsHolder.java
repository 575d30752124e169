/*
 * Expandable section listing bonds comparable to the one being ordered, taken from a muni
 * compliance result. showComparableBonds clears the row container, hides the content when there
 * are no comparables, and inflates and binds one row per comparable. bindBondRow fills a row's
 * symbol, description, last trade and the opposite side's quote, and makes the row open contract
 * details for that bond. initViews must run before showComparableBonds, because it is what finds
 * the container the rows go into.
 */
package app.activity.base;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.nav.AppFacade;
import app.xml.tags.AlertFieldIds;

import atws.app.R;
import atws.shared.ui.ExpandableSection;
import atws.shared.util.BaseUIUtil;

import app.contracts.ComboContract;

import java.util.List;

import l10n.L10N;

import orders.MuniCompliance;

import app.contract.selection.ContractSelectedParcelable;

import app.quote.QuotePersistentItem;

import app.logging.StringUtils;

public class ComparableBondsHolder extends ExpandableSection {
    public final Context context;
    public LinearLayout comparableBondsHolder;
    public final LayoutInflater inflater;
    /**
     * Theme colors resolved once in the constructor and reused for the colored quote text of every
     * row.
     */
    public final int sellColor;
    public final int buyColor;

    public ComparableBondsHolder(Context context, View parent, int triggerId, int expandedId, String title, boolean defaultState) {
        super(parent, triggerId, expandedId, title, defaultState);
        this.context = context;
        inflater = LayoutInflater.from(context);
        sellColor = BaseUIUtil.getThemeColor(context, R.attr.colorSell);
        buyColor = BaseUIUtil.getThemeColor(context, R.attr.colorBuy);
    }

    @Override
    public void initViews() {
        super.initViews();
        applyState();
        // The container is looked up only here, so it stays null until initViews has run.
        comparableBondsHolder = getContentView().findViewById(R.id.comparable_bonds_holder);
    }

    public void showComparableBonds(MuniCompliance muniCompliance, char currentOrderSide) {
        if (muniCompliance != null) {
            // Clearing first keeps rows from an earlier call from piling up; a null compliance
            // result leaves the old rows and visibility as they were.
            comparableBondsHolder.removeAllViews();
            List<MuniCompliance.Comparable> comparableBonds = muniCompliance.getComparables();
            // An empty comparables list hides the whole content view instead of showing an empty
            // container.
            getContentView().setVisibility(comparableBonds.size() > 0 ? View.VISIBLE : View.GONE);

            for (MuniCompliance.Comparable comparable: comparableBonds) {
                View bondRow = inflater.inflate(R.layout.comparable_bond_item, comparableBondsHolder, false);
                bindBondRow(comparable, bondRow, currentOrderSide);
                comparableBondsHolder.addView(bondRow);
            }
        }
    }

    public final void bindBondRow(final MuniCompliance.Comparable comparable, View bondRow, char currentOrderSide) {
        // Side code 'B' counts as buying: a buyer is shown each comparable's asks, and any other
        // side is shown its bids.
        boolean isBid = 'B' == currentOrderSide;
        final TextView title = bondRow.findViewById(R.id.title);
        TextView description = bondRow.findViewById(R.id.description);
        TextView last = bondRow.findViewById(R.id.last);
        TextView bidAsk = bondRow.findViewById(R.id.bid_ask);

        // Symbol and suffix are joined with no separator, and a missing part becomes an empty
        // string rather than the text null.
        title.setText(StringUtils.nullToEmpty(comparable.getMarketDataField(AlertFieldIds.SYMBOL)) +
                StringUtils.nullToEmpty(comparable.getMarketDataField(AlertFieldIds.SYMBOL_SUFFIX)));
        description.setText(comparable.getMarketDataField(AlertFieldIds.DESCRIPTION));
        // Builds the localized last label, ': ', the last price, a space, then '(yield) ' only
        // when the yield is non-empty, then the trade date, e.g. label, ': 101.5 (3.2) ' and the
        // date.
        StringBuilder stringBuilder = new StringBuilder()
                .append(L10N.getString(R.string.LAST))
                .append(": ")
                .append(StringUtils.nullToEmpty(comparable.getLast()))
                .append(" ");
        if (StringUtils.isNotEmpty(comparable.getLastYield())) {
            stringBuilder.append("(")
                    .append(StringUtils.nullToEmpty(comparable.getLastYield()))
                    .append(") ");
        }
        stringBuilder.append(StringUtils.nullToEmpty(comparable.getLastTradeDate()));

        last.setText(stringBuilder.toString());

        // The quote line appears only when both price and size exist; otherwise a localized
        // no-asks or no-bids message takes its place.
        if (comparable.getPrice() != null && comparable.getSize() != null) {
            stringBuilder = new StringBuilder()
                    .append(L10N.getString(isBid ? R.string.ASK : R.string.BID)).append(": ");
            // the colored span starts after the label
            int priceStart = stringBuilder.length();
            stringBuilder.append(StringUtils.nullToEmpty(comparable.getPrice())).append("@")
                    .append(StringUtils.nullToEmpty(comparable.getSize()));
            if (StringUtils.isNotEmpty(comparable.getYield())) {
                stringBuilder.append(" (")
                        .append(StringUtils.nullToEmpty(comparable.getYield()))
                        .append(")");
            }
            String priceString = stringBuilder.toString();
            SpannableString spannableString = new SpannableString(priceString);
            // The span runs from priceStart to the end, so only price@size and the yield are
            // colored: sell color for asks shown to a buyer, buy color for bids shown to a seller.
            // For example, a label of 'Ask: ' gives priceStart 5, and '99.8@50 (3.1)' after it is
            // colored.
            spannableString.setSpan(
                    new ForegroundColorSpan(isBid ? sellColor : buyColor),
                    priceStart,
                    priceString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bidAsk.setText(spannableString);
        } else {
            bidAsk.setText(L10N.getString(isBid ? R.string.NO_ASKS : R.string.NO_BIDS));
        }
        // A row click builds a quote item from the comparable's conidEx, security type and symbol,
        // wraps it in a parcelable under the contract details data extra, and starts the contract
        // details activity with it.
        bondRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContractSelectedParcelable contractSelectedParcelable = new ContractSelectedParcelable(
                        new QuotePersistentItem.Builder(
                                new ComboContract(comparable.getConidEx()))
                                .setSecType(comparable.getMarketDataField(AlertFieldIds.SEC_TYPE))
                                .setDescriptions(comparable.getMarketDataField(AlertFieldIds.SYMBOL), null, null, null)
                                .build());
                Intent chartBondIntent = new Intent(context, AppFacade.getAlertIntents().getContractDetailsActivity());
                chartBondIntent.putExtra("atws.contractdetails.data", contractSelectedParcelable);
                context.startActivity(chartBondIntent);
            }
        });
    }
}
