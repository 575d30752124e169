/*
 * Row whose every field is read from a PositionData holder, so replacing the holder's position
 * through setPortfolioItem changes all the values the row reports. Checks on the position return
 * false when it is null.
 */
package app.rows;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import portfolio.Position;
import portfolio.PositionData;

public abstract class PositionRow extends BaseRowItem {
    /**
     * The Position constructor uses this default instance; the PositionData constructor replaces
     * it outright and shares the caller's holder.
     */
    public PositionData holder = new PositionData();

    public PositionRow(RowCallback iCallback, Position pi) {
        super(iCallback);
        holder.setPosition(pi);
    }

    public PositionRow(RowCallback callback, PositionData holder) {
        super(callback);
        this.holder = holder;
    }

    @Override public String getSymbol() {
        return holder.getResolvedName();
    }

    @Override public String getSubtitle() {
        return holder.getDisplayTicker();
    }

    @Override
    public SecurityType getType() {
        return holder.getSecType();
    }

    @Override public String getTitleKey() {
        // Null when the holder has no conid-ex value; otherwise that value's spec.
        return holder.getConidExValue() == null ? null : holder.getConidExValue().getSpec();
    }

    @Override public String getCode() {
        return holder.getSourceName();
    }
    
    @Override
    public Position getPortfolioItem() {
        return holder.getPosition();
    }

    @Override public String getUniqueKey() {
        return holder.getSymbolName();
    }

    @Override public boolean isReadOnly() {
        return holder.getPosition() != null && holder.getPosition().hasFeature16();
    }

    @Override public boolean isInactive() {
        return holder.getPosition() != null && holder.getPosition().isInactive();
    }

    @Override public ComboContract getExtraData() {
        return holder.getConidExValue();
    }

    /**
     * Pending means special code 334 on the position, the same flag that hides and disables the
     * row in BaseRowItem.
     */
    public boolean isPending() {
        return holder.getPosition() != null && holder.getPosition().isSpecialCode334();
    }

    public boolean isRestricted() {
        return holder.getPosition() != null && holder.getPosition().isSpecialCode335();
    }

    public void setPortfolioItem(Position aPortfolioItem) {
        holder.setPosition(aPortfolioItem);
    }

    public PositionData getHolder() {
        return holder;
    }
}
