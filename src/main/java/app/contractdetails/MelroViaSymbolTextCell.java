package app.contractdetails;

import app.melrovia.MelroViaSymbolColumn;

import atws.app.R;

/**
 * Symbol text cell without color for related positions
 */
public final class MelroViaSymbolTextCell extends MelroViaSymbolColumn {

    /**
     * Turns off symbol coloring and uses its own text-cell layout.
     */
    @Override
    public boolean isColorEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cd3_related_positions_symbol_text_cell;
    }
}
