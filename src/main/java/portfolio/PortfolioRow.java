package portfolio;

import android.content.Context;
import android.graphics.Bitmap;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import atws.shared.ui.table.TableColumn;

import java.util.Collections;
import java.util.List;

import marketdata.PositionMarketData;

/**
 * A row of a portfolio table: a position, or a summary row without one. What a row shows is read
 * from its position unless the row says otherwise.
 */
public interface PortfolioRow {

    /** The position of the row, or null for a row without one. */
    Position getPortfolioItem();

    String getSymbol();

    String getDescription();

    CharSequence getLabel(Context context);

    Integer getLogoConid();

    Bitmap getLogo();

    String getColumnTooltip(int columnIndex, TableColumn column);

    default Position getPosition() {
        return getPortfolioItem();
    }

    default Position position() {
        return getPortfolioItem();
    }

    /** A cash position in a currency other than the account's base currency. */
    default boolean isCashRow() {
        Position p = getPortfolioItem();
        return p != null && p.isCashPosition() && !p.isCashHeader() && !p.isBaseCurrency();
    }

    /** The head row of the cash section. */
    default boolean isCurrencyHeaderRow() {
        Position p = getPortfolioItem();
        return p != null && p.isCashHeader();
    }

    /** The head row of a section (cash or metals). */
    default boolean isHeaderRow() {
        Position p = getPortfolioItem();
        return p != null && (p.isCashHeader() || p.isMetalsHeader());
    }

    /** The cash in the account's base currency. */
    default boolean isCurrencyValueRow() {
        Position p = getPortfolioItem();
        return p != null && p.isCashPosition() && !p.isCashHeader() && p.isBaseCurrency();
    }

    default String getSymbol(Context context) {
        return getSymbol();
    }

    default String symbol() {
        return getSymbol();
    }

    default String symbolText() {
        return getSymbol();
    }

    default String getSubtitle() {
        Position p = getPortfolioItem();
        return p != null ? p.getSymbolLabel() : null;
    }

    default String getCode() {
        Position p = getPortfolioItem();
        return p != null ? p.getSymbolCode() : null;
    }

    default String getUniqueKey() {
        Position p = getPortfolioItem();
        return p != null ? p.getSymbolKey() : getSymbol();
    }

    default SecurityType getType() {
        Position p = getPortfolioItem();
        return p != null ? SecurityType.fromCode(p.getSecType()) : null;
    }

    default SecurityType getSecurityType() {
        return getType();
    }

    default boolean isInactive() {
        Position p = getPortfolioItem();
        return p != null && p.isInactive();
    }

    /** A read-only row that the server asks not to show. */
    default boolean isSuppressed() {
        Position p = getPortfolioItem();
        return p != null && Boolean.FALSE.equals(p.isDisplayable());
    }

    default boolean isChildRow() {
        Position p = getPortfolioItem();
        return p != null && p.isChild();
    }

    /** A row of totals, without a position of its own. */
    default boolean isSummaryRow() {
        return getPortfolioItem() == null;
    }

    default boolean isEventContract() {
        return SecurityType.isEventContract(getType());
    }

    default String getCurrency() {
        Position p = getPortfolioItem();
        return p != null ? p.getCurrency() : null;
    }

    default String getContractId() {
        Position p = getPortfolioItem();
        return p != null ? p.getConidString() : null;
    }

    /** The holder of the position when it is held outside this account. */
    default String getExtPosition() {
        Position p = getPortfolioItem();
        return p != null ? p.getExtPosHolder() : null;
    }

    default String extPosHolderText() {
        return getExtPosition();
    }

    default String getPositionSize() {
        Position p = getPortfolioItem();
        Integer quantity = p != null ? p.getQuantity() : null;
        return quantity != null ? String.valueOf(quantity) : null;
    }

    default String getExchangeForDisplay(Context context) {
        Position p = getPortfolioItem();
        return p != null ? p.getListingExchange() : null;
    }

    default String getLogoKey() {
        Integer conid = getLogoConid();
        return conid != null ? String.valueOf(conid) : null;
    }

    default Bitmap getLogoBitmap() {
        return getLogo();
    }

    // What a row shows of its position; rows that hold more (partition rows) answer themselves.

    default String getDisplayName() {
        return getSymbol();
    }

    default String getRowName() {
        return getSymbol();
    }

    /** The second line of the row: the position's secondary name. */
    default String getHeader() {
        Position p = getPortfolioItem();
        return p != null ? p.getSecondaryName() : null;
    }

    /** The security type of the row's position. */
    default SecurityType getAccount() {
        return getType();
    }

    /** A leg is the row of a child position of a combination. */
    default boolean isLeg() {
        return isChildRow();
    }

    /** The leg rows under this row; a plain position row has none. */
    default List buildLegs() {
        return Collections.emptyList();
    }

    default boolean hasPosition() {
        Position p = getPortfolioItem();
        return p != null && p.hasPosition();
    }

    default PositionMarketData getMarketData() {
        Position p = getPortfolioItem();
        return p != null ? new PositionMarketData(p) : null;
    }

    default ComboContract getContract() {
        Position p = getPortfolioItem();
        return p != null ? new ComboContract(p.getConidString()) : null;
    }

    /** A cash row holds a currency balance (security type CASH). */
    default boolean isCash() {
        return getType() == SecurityType.FOREX;
    }
}
