/*
 * Symbol column for portfolio tables in two forms, full portfolio and partition, which differ in
 * id, width and cell layout and are both centred. Each cell is a PortfolioSymbolHolder that shows
 * the symbol, a description coloured by security type, and a leg arrow on child rows.
 */
package atws.activity.portfolio;

import app.contracts.SecurityType;

import app.logging.StringUtils;

import resources.StringResources;

import android.view.View;
import android.widget.TextView;

import align.Alignment;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import portfolio.PortfolioRow;

public class PortfolioSymbolColumn extends ContractDetailsColumn {

    /**
     * Column widths are read from integer resources once, at class load.
     */
    public static final int SYMBOL_WIDTH = StringResources.getInteger( R.integer.portfolio_symbol_width_port);
    public static final int PARTITION_SYMBOL_WIDTH = StringResources.getInteger(R.integer.partition_portfolio_symbol_width_port);

    public PortfolioSymbolColumn() {
        // The full-portfolio form, with id "p.sy". createPartition builds the "pp.sy" form.
        this("p.sy", SYMBOL_WIDTH, R.layout.table_header_cell, R.layout.contract_and_addinfo_new);
    }

    public PortfolioSymbolColumn(String str, int i, int i2, int i3) {
        super(str, i, i2, i3);
        setAlignment(Alignment.CENTER);
    }

    public static PortfolioSymbolColumn createPartition() {
        return new PortfolioSymbolColumn("pp.sy", PARTITION_SYMBOL_WIDTH, R.layout.table_header_cell, R.layout.partition_contract_and_addinfo);
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new PortfolioSymbolHolder(view);
    }

    public static class PortfolioSymbolHolder extends ContractDetailsColumn.PositionRowHolder {

        public final View arrowView;
        public final int defaultColor2;

        public PortfolioSymbolHolder(View view) {
            super(view);
            defaultColor2 = StringResources.getColor(R.color.GRAY);
            // The arrow view is chosen by layout direction when the holder is created, so RTL uses
            // its own view id.
            arrowView = view.findViewById(BaseUIUtil.isRtl() ? R.id.leg_arrow_rtl : R.id.leg_arrow);
        }

        @Override
        public void onRowBound(PortfolioRow portfolioRow) {
            SecurityType type = portfolioRow.getSecurityType();
            setSymbolText(portfolioRow.getSymbol(getContext()));
            TextView view = getDescriptionView();
            if (view != null) {
                String description = portfolioRow.getDescription();
                // Fall back to the position's own description when the row has none
                if (StringUtils.isEmpty(description) && ConfigStorage.instance.useFallbackDescription()) {
                    description = portfolioRow.getPortfolioItem().getAltDescription();
                }
                if (StringUtils.isNotEmpty(description)) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(description);
                } else {
                    view.setVisibility(View.GONE);
                }
                // The text colour comes from the security type code, with gray when the row has no
                // type.
                view.setTextColor(type != null ? getColorFor(type.getCode()) : defaultColor2);
            }
            // Only child rows show the leg arrow.
            UiUtil.setVisibleOrGone(arrowView, portfolioRow.isChildRow());
        }
    }
}
