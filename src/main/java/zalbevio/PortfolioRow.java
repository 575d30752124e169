/*
 * Wraps an alert message as a portfolio row, passing the row-id and item-key column ids to the
 * superclass. Symbol and display name are read once from the message body at construction; every
 * other getter reads its field from the stored request body on each call.
 */
package zalbevio;

import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

import control.Record;

import portfolio.BasePortfolioMessage;

public class PortfolioRow extends BasePortfolioMessage {

        /**
         * Column ids handed to the superclass constructor, in this order.
         */
        public static final int COLUMN_IDS[] = {
                        AlertFieldIds.ROW_ID.id(),
                        AlertFieldIds.ITEM_KEY.id()
        };

        public final String symbol;
        public final String displayName;

        public PortfolioRow(AlertMessage msg) {
                super(msg, COLUMN_IDS);

                this.symbol = AlertFieldIds.CODE.read(msg.getBody());
                this.displayName =  AlertFieldIds.DISPLAY_NAME.read(msg.getBody());

        }

        public String getCurrency() {
                return AlertFieldIds.CURRENCY.read(getRequest().getBody());
        }

        public String getDisplayName() {
                // While Record.nativeDefaultExch is set, every row reports the same fixed display
                // name, whatever the message carried.
                return Record.nativeDefaultExch ? "CRYPTO_PAXOS" : displayName;
        }

        public Integer getRank() {
                return AlertFieldIds.RANK.read(getRequest().getBody());
        }

        public Integer getSortIndex() {
                return AlertFieldIds.SORT_INDEX.read(getRequest().getBody());
        }

        public String getFormattedValue() {
                return AlertFieldIds.TEXT.read(getRequest().getBody());
        }

        public String getSymbol() {
                return symbol;
        }

        /** The portfolio's visibility flag; null when the frame does not carry it. */
        public Boolean getVisibility() {
                return AlertFieldIds.PORTFOLIO_VISIBILITY.read(getRequest().getBody());
        }

        /** The frame is a snapshot (its snapshot flag is set). */
        public boolean isSnapshot() {
                // A missing or null flag counts as false, since only Boolean.TRUE matches.
                return Boolean.TRUE.equals(AlertFieldIds.snapshotTag.read(getRequest().getBody()));
        }

        /** The index of the first row of the viewport the frame fills. */
        public Integer getViewportPosition() {
                return AlertFieldIds.VIEWPORT_POSITION.read(getRequest().getBody());
        }

        /** How many rows the whole portfolio list has. */
        public Integer getListSize() {
                return AlertFieldIds.LIST_SIZE.read(getRequest().getBody());
        }

        public Integer getLevel() {
                // The level is read from the INDEX field, the same id the jump and filter messages
                // write their index under.
                return AlertFieldIds.INDEX.read(getRequest().getBody());
        }

}
