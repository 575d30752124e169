package app.optionchain;

/**
 * Performance of an option position as the server works it out: the probability of profit (with
 * its description), the maximum loss and return, and the break-even prices (a ", " list).
 */
public class GardeNorData {
    private final String probabilityDescription;
    private final String profitProbability;
    private final String maxLoss;
    private final String breakEvens;
    private final String maxReturn;

    public GardeNorData(String probabilityDescription, String profitProbability, String maxLoss, String breakEvens, String maxReturn) {
        this.probabilityDescription = probabilityDescription;
        this.profitProbability = profitProbability;
        this.maxLoss = maxLoss;
        this.breakEvens = breakEvens;
        this.maxReturn = maxReturn;
    }

    public String getProbabilityDescription() {
        return probabilityDescription;
    }

    public String getProfitProbability() {
        return profitProbability;
    }

    public String getMaxLoss() {
        return maxLoss;
    }

    public String getBreakEvens() {
        return breakEvens;
    }

    public String getMaxReturn() {
        return maxReturn;
    }
}
