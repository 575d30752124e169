package zalbevio;

import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;

import control.Record;

import portfolio.BasePortfolioMessage;

public class PortfolioRow extends BasePortfolioMessage {

        /**
         * Field ids handed to the base constructor for every row.
         */
        public static final int COLUMN_IDS[] = {
                        AlertFieldIds.ROW_ID.id(),
                        AlertFieldIds.ITEM_KEY.id()
        };

        public final String symbol;
        public final String displayName;

        public PortfolioRow(AlertMessage msg) {
                super(msg, COLUMN_IDS);

                // Symbol and display name are read once from the message at construction. The
                // other getters read getRequest()'s body on every call.
                this.symbol = AlertFieldIds.CODE.read(msg.getBody());
                this.displayName =  AlertFieldIds.DISPLAY_NAME.read(msg.getBody());

        }

        public String getCurrency() {
                return AlertFieldIds.CURRENCY.read(getRequest().getBody());
        }

        public String getDisplayName() {
                // While Record.nativeDefaultExch is set, every row returns the same fixed string
                // instead of its parsed name.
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

        /**
         * Level is read from the INDEX field.
         */
        public Integer getLevel() {
                return AlertFieldIds.INDEX.read(getRequest().getBody());
        }

}
