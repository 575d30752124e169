/*
 * Accumulates a weighted mean, e.g. add(10, 1) and add(20, 3) give 70 / 4 = 17.5.
 */
package atws.shared.util;

import utils.CommonUtils2;

/**
 * Calculates weighted average from a stream of values and weights
 */
public class WeightedAverage {
    public double weightedSum = 0;
    public double totalWeight = 0;

    public void add( final double value, final double weight) {
        // A pair rejected by CommonUtils2.isZeroOrMaxValue on either number adds nothing to the
        // sum or the weight.
        if (CommonUtils2.isZeroOrMaxValue(value) || CommonUtils2.isZeroOrMaxValue(weight)) {
            return;
        }
        this.weightedSum += value * weight;
        this.totalWeight += weight;
    }

    public double average() {
        if (CommonUtils2.isZeroOrMaxValue(totalWeight)) {
            return 0;
        }
        return weightedSum / totalWeight;
    }
}
