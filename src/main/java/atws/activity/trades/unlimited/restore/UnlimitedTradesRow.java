/*
 * Base for rows of the unlimited trades list. Type lists five row kinds, and each kind has a
 * matching empty abstract subclass that concrete rows extend; none of these classes adds members.
 */
package atws.activity.trades.unlimited.restore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import app.model.ColumnItem;

public abstract class UnlimitedTradesRow extends ColumnItem {

    public enum Type {

        TRADE,
        ACCOUNT_HEADER,
        DATE_HEADER,
        TRADE_GROUP,
        DISCLAIMER_FOOTNOTE;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }
    }

    public static abstract class TradeRow extends UnlimitedTradesRow {

    }

    public static abstract class AccountHeaderRow extends UnlimitedTradesRow {

    }

    public static abstract class DateHeaderRow extends UnlimitedTradesRow {

    }

    public static abstract class TradeGroupRow extends UnlimitedTradesRow {

    }

    public static abstract class DisclaimerFootnoteRow extends UnlimitedTradesRow {

    }
}
