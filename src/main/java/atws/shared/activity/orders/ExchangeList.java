package atws.shared.activity.orders;

import java.util.List;

/**
 * The exchanges an event contract trades on, as the conidExs of its contracts.
 */
public class ExchangeList {
    private final List<String> conidExs;

    public ExchangeList(List<String> conidExs) {
        this.conidExs = conidExs;
    }

    public List<String> getConidExs() {
        return conidExs;
    }

    public boolean isSingleExchange() {
        return conidExs.size() <= 1;
    }
}
