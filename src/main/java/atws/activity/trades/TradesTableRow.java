/*
 * Wraps one Trade as a row of the trades table. At construction it derives the trade action from
 * the liquidity flag and the security type from the market code. It supplies the title,
 * description, time text, color and per-field values that columns and renderers read, and it uses
 * the execution id as the row key. The nested DataRow subclasses carry no trade and report
 * isDataRow false: NoDataRow holds a message, ContractHeaderRow holds a contract key with its
 * clarification callback, and each has a numeric row type.
 */
package atws.activity.trades;

import android.content.Context;

import atws.shared.ui.table.TableColumn;
import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.ui.table.ContractClarificationColumn;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import control.TradeAction;

import java.util.Calendar;

import app.model.ColumnItem;

import app.nav.ColumnNameProvider;

import utils.BaseRecord;

import app.trades.Trade;
import app.trades.TradeSource;

import utils.OrderUiUtils;
import utils.TimeFormatUtils;

public class TradesTableRow extends ColumnItem implements ColumnNameProvider, TradeSource {

    /**
     * A single Calendar is shared by every row for formatting the time of day.
     */
    public static final Calendar calendar = Calendar.getInstance();
    public final TradeAction contract;
    public final SecurityType contractAttributes;
    public final Trade row;


    @Override
    public boolean isActive() {
        // A row is active only when it has a trade and that trade is settled.
        return row != null && row.isSettled();
    }

    @Override
    public Trade getTrade() {
        return row;
    }

    public TradesTableRow(final Trade row) {
        this.row = row;
        // Both derived values are fixed here. A null trade gives a null action and
        // SecurityType.UNKNOWN.
        contract = row == null || row.getLiquidityFlag() == null ? null : TradeAction.fromCode(row.getLiquidityFlag());
        contractAttributes = row != null ? SecurityType.fromCode(row.getMarketCode()) : SecurityType.UNKNOWN;
    }

    @Override
    public String getPayload() {
        // A cached title is returned first. Only the future-code combination below is stored, so
        // every other case is recomputed on each call.
        if (!StringUtils.isEmpty(cachedTitle)) {
            return cachedTitle;
        }
        final String payload = row != null ? row.getCommissionCurrency() : null;
        // A row without a trade, such as a DataRow, therefore gets an empty title.
        String description = row != null ? row.getDescription() : "";
        final String title;
        // With no commission currency, the description is the title. For a future with both parts
        // they are joined, so description "Index future" and currency "USD" give "Index future
        // USD". Otherwise the currency alone is used.
        if (StringUtils.isEmpty(payload)) {
            title = description;
        } else if (StringUtils.isNotEmpty(description) && SecurityType.isFutureCode(row.getMarketCode())) {
            title = description + " " + payload;
            cachedTitle = title;
        } else {
            title = payload;
        }
        return title;
    }

    public SecurityType getSecurityType() {
        return contractAttributes;
    }

    @Override
    public String getKey() {
        return row != null ? row.getExecutionId() : null;
    }

    public String getSubtitle() {
        return row.getSubtitle();
    }

    public String getDescription() {
        // Joins the title and the settlement currency with one space and skips empty parts. For
        // example, title "X" with an empty currency gives "X".
        final StringBuilder sb = new StringBuilder();
        final String payload = getPayload();
        if (StringUtils.isNotEmpty(payload)) {
            sb.append(payload);
        }
        final String payload2 = row != null ? row.getSettlementCurrency() : null;
        if (StringUtils.isNotEmpty(payload2)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(payload2);
        }
        return sb.toString();
    }

    public int getColor(final Context context) {
        // The color is looked up from the same liquidity flag code that sets the action.
        return OrderUiUtils.getColorForCode(row.getLiquidityFlag(), context);
    }

    public String getTimeText() {
        return TimeFormatUtils.formatTimeOfDay(row.getTradeTime(), calendar);
    }

    public boolean isDataRow() {
        return true;
    }

    public TradeAction getContract() {
        return contract;
    }

    @Override
    public String toString() {
        return "TradesTableRow[" + getPayload() + ", TradeRow=" + isDataRow() + "]";
    }

    @Override
    public String getColumnValue(int fieldId, TableColumn column) {
        final Trade record = row;
        // Values are read from the trade by field id. A row without a trade returns null for every
        // field.
        return record != null ? record.getFieldValue(fieldId) : null;
    }

    /**
     * A row that carries only a message text. Its index starts at 0, which makes the renderer
     * center it.
     */
    public static class NoDataRow extends DataRow {
        public String text;
        public int rowIndex;

        public NoDataRow(final String text) {
            this.text = text;
            this.rowIndex = 0;
        }

        @Override
        public int getRowType() {
            return 1;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getText() {
            return text;
        }

        @Override public String toString() {
            return "TradesTableRow.NoDataRow[]";
        }
    }
    /**
     * A selectable row that gives the contract clarification column its contract key and
     * clarification callback.
     */
    public static class ContractHeaderRow extends DataRow
            implements ContractClarificationColumn.ContractClarificationItem {

        public final String contractKey;
        public final ContractClarificationUILogic.ClarificationCallback clarificationData;

        public ContractHeaderRow(final String contractKey, final ContractClarificationUILogic.ClarificationCallback clarificationData) {
            this.contractKey = contractKey;
            this.clarificationData = clarificationData;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public String getContractKey() {
            return contractKey;
        }

        @Override
        public int getRowType() {
            return 3;
        }

        @Override
        public ContractClarificationUILogic.ClarificationCallback getClarificationData() {
            return clarificationData;
        }
    }

    /**
     * A base class containing the only difference & row types
     */
    public static abstract class DataRow extends TradesTableRow {

        /**
         * Passing a null trade gives these rows a null action, an UNKNOWN type, a null key and an
         * empty title.
         */
        public DataRow() {
            super(null);
        }

        @Override
        public boolean isDataRow() {
            return false;
        }

        public abstract int getRowType();
    }

    /**
     * Only getPayload sets this, and only for future-code titles. Nothing here ever clears it.
     */
    public String cachedTitle;
}
