/*
 * Immutable clarification row built from a RowBuilder. Key, label, privacy mode and visibility are
 * fixed when the builder is created, while selected and count are optional and set through
 * chainable setters before create copies every value into final fields. The selected flag doubles
 * as the row's highlight state.
 */
package atws.activity.trades;

import androidx.annotation.NonNull;

import atws.shared.ui.component.PrivacyDisplayMode;

import atws.activity.trades.ContractClarificationTable.ClarificationBaseRow;

public class TradeRowConfig extends ClarificationBaseRow {

    public final String key;
    public final PrivacyDisplayMode privacyMode;
    public final boolean visible;
    public final boolean selected;

    /**
     * Null unless setCount was called on the builder.
     */
    public final Integer count;

    @NonNull
    public final CharSequence label;

    public static TradeRowConfig create(@NonNull RowBuilder b) {
        return new TradeRowConfig(b);
    }

    public TradeRowConfig(RowBuilder b) {
        key = b.key;
        label = b.label;
        privacyMode = b.privacyMode;
        visible = b.visible;
        selected = b.selected;
        count = b.count;
    }

    @Override
    public boolean isHighlighted() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getKey() {
        return key;
    }

    public PrivacyDisplayMode getPrivacyMode() {
        return privacyMode;
    }

    public Integer getCount() {
        return count;
    }

    @NonNull
    public CharSequence getLabel() {
        return label;
    }

    /**
     * Mutable builder where selected defaults to false and count to null until their setters run.
     */
    public static class RowBuilder {
        public final String key;
        public final PrivacyDisplayMode privacyMode;
        public final boolean visible;
        public boolean selected;
        public Integer count;

        @NonNull
        public final CharSequence label;

        public RowBuilder(String key, @NonNull CharSequence label, PrivacyDisplayMode privacyMode, boolean visible) {
            this.key = key;
            this.label = label;
            this.privacyMode = privacyMode;
            this.visible = visible;
        }

        /**
         * Returns this for chaining, e.g. new RowBuilder(key, label, mode,
         * true).setSelected(true).setCount(3) before create.
         */
        public RowBuilder setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public RowBuilder setCount(Integer count) {
            this.count = count;
            return this;
        }
    }
}
