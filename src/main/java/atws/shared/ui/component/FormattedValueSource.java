/*
 * Presents a PriceIncrementRule's price levels as formatted strings for an index-based picker. The
 * constructor rebuilds the levels, caches their count and display length, then selects the index
 * the rule gives for its start value.
 */
package atws.shared.ui.component;

import atws.shared.activity.orders.OrderUtils;

public class FormattedValueSource extends BaseIndexHolder {

    public final int size;
    public final int maxIndex;
    public final PriceIncrementRule model;

    public FormattedValueSource(PriceIncrementRule incrementRule) {
        model = incrementRule;
        // Levels are rebuilt before the counts below are read, so size and maxIndex describe the
        // rebuilt levels.
        model.rebuildLevels();
        size = model.countLevels();
        maxIndex = model.getDisplayLength();
        setValueClamped(model.getStartValue());
    }

    @Override
    public int getMinIndex() {
        return size;
    }

    @Override
    public int getSize() {
        return maxIndex;
    }

    public double getCurrentValue() {
        return valueAt(getMaxIndex());
    }

    public double valueAt(int idx) {
        return model.getLevelPrice(idx);
    }

    public int indexOf(double value) {
        return model.getLevelIndex(value);
    }

    @Override
    public String getItem(int relative) {
        int absIdx = relative;
        // Indices 0 to size-1 are formatted; any other index gives null.
        return (absIdx >= 0 && absIdx < getMinIndex())
                ? formatValue(valueAt(absIdx))
                : null;
    }

    public double getMinValue() {
        return model.getMinPrice();
    }

    public double getMaxValue() {
        return valueAt(size - 1);
    }

    public void setValueClamped(double value) {
        // Only the upper end is capped: with 10 levels an index of 12 becomes 9.
        setSelectedIndex(Math.min(size - 1, indexOf(value)));
    }

    public String formatValue(double value) {
        return OrderUtils.formatQuantityValue(value);
    }
}
