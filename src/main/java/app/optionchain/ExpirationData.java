/*
 * Immutable value for one option expiration, built by ExpirationsHandler from a JSON item. Its id
 * is what forContract requests and what matchesExpiration compares. The fields are also public, so
 * a direct read and the matching getter return the same value.
 */
package app.optionchain;

public class ExpirationData {

    public final String id;
    public final String date;
    public final boolean regular;
    public final String tradingClass;


    public ExpirationData(String id, String date, boolean regular, String tradingClass) {
        this.id = id;
        this.date = date;
        this.regular = regular;
        this.tradingClass = tradingClass;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public boolean isRegular() {
        return regular;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    @Override
    public String toString() {
        return "OptionChainExpirationData{" +
                "id='" + id + '\'' +
                ", date='" + date + '\'' +
                ", regular=" + regular +
                ", tradingClass='" + tradingClass + '\'' +
                '}';
    }
}
