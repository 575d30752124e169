package closeparams;

/**
 * What the close-all-positions screen asks for: the share of each position to close (percent,
 * 100 closes it all), which security types and which side (long, short or both), the order type
 * with its relative offset and replacement type, the time in force, the limit price reference with
 * its offset, and the order and cancel times. A value the chosen order type doesn't use is null.
 */
public class CloseAllPositionsParams {

    private final Integer amountPercent;
    private final String secType;
    private final String positionsFilter;
    private final String orderType;
    private final Double relativeOffset;
    private final String relativeReplacementType;
    private final String timeInForce;
    private final String limitPriceType;
    private final Double limitOffset;
    private final String orderTime;
    private final String cancelTime;

    public CloseAllPositionsParams(Integer amountPercent, String secType, String positionsFilter, String orderType,
                                   Double relativeOffset, String relativeReplacementType, String timeInForce,
                                   String limitPriceType, Double limitOffset, String orderTime, String cancelTime) {
        this.amountPercent = amountPercent;
        this.secType = secType;
        this.positionsFilter = positionsFilter;
        this.orderType = orderType;
        this.relativeOffset = relativeOffset;
        this.relativeReplacementType = relativeReplacementType;
        this.timeInForce = timeInForce;
        this.limitPriceType = limitPriceType;
        this.limitOffset = limitOffset;
        this.orderTime = orderTime;
        this.cancelTime = cancelTime;
    }

    public Integer getAmountPercent() {
        return amountPercent;
    }

    public String getSecType() {
        return secType;
    }

    public String getPositionsFilter() {
        return positionsFilter;
    }

    public String getOrderType() {
        return orderType;
    }

    public Double getRelativeOffset() {
        return relativeOffset;
    }

    public String getRelativeReplacementType() {
        return relativeReplacementType;
    }

    public String getTimeInForce() {
        return timeInForce;
    }

    public String getLimitPriceType() {
        return limitPriceType;
    }

    public Double getLimitOffset() {
        return limitOffset;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getCancelTime() {
        return cancelTime;
    }

    @Override
    public String toString() {
        return "CloseAllPositionsParams[amount=" + amountPercent + "%, secType=" + secType + ", positions=" + positionsFilter
                + ", orderType=" + orderType + ", relOffset=" + relativeOffset + ", relReplacement=" + relativeReplacementType
                + ", tif=" + timeInForce + ", limitType=" + limitPriceType + ", limitOffset=" + limitOffset
                + ", orderTime=" + orderTime + ", cancelTime=" + cancelTime + "]";
    }
}
