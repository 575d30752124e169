package contracts;

import android.text.TextUtils;

import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.logging.StringUtils;

/**
 * The one-line text that names a contract: the symbol (or the underlying of a derivative), then the
 * local symbol or the expiry that tells it from the others on the same underlying.
 */
public class ContractDescription {
    private final ComboContract m_contract;
    private final String m_conid;
    private final String m_text;

    private ContractDescription(ComboContract contract, String conid, String text) {
        m_contract = contract;
        m_conid = conid;
        m_text = text;
    }

    public static ContractDescription create(ComboContract contract, String conid, String underlying, String symbol,
                                             String localSymbol, String expiry, String companyName, boolean eventContract) {
        StringBuilder sb = new StringBuilder();
        // event contracts are named by their issuer; others by the underlying when there is one
        String base = eventContract && StringUtils.isNotEmpty(companyName) ? companyName
                : StringUtils.isNotEmpty(underlying) ? underlying : StringUtils.notNull(symbol);
        sb.append(base);
        if (StringUtils.isNotEmpty(localSymbol) && !localSymbol.equals(base)) {
            sb.append(' ').append(localSymbol);
        } else if (StringUtils.isNotEmpty(expiry)) {
            sb.append(' ').append(expiry);
        }
        if (sb.length() == 0 && contract != null) {
            sb.append(contract.getSpec());
        }
        return new ContractDescription(contract, conid, sb.toString());
    }

    /**
     * The title of a contract: the symbol with its exchange, or the listing exchange when the contract
     * trades on one only, and the currency; the details, once they came, add the description.
     */
    public static CharSequence describe(ContractDetails details, SecurityType secType, String symbol, String exchange,
                                        String listingExchange, String currency, boolean unavailable) {
        String market = StringUtils.isNotEmpty(exchange) ? exchange : listingExchange;
        String description = details != null ? details.getDescription() : null;
        if (unavailable || secType == null) {
            return StringUtils.notNull(symbol);
        }
        CharSequence title = ContractDescription2.buildTitle(symbol, market, currency);
        return StringUtils.isNotEmpty(description) ? TextUtils.concat(title, " ", description) : title;
    }

    public ComboContract getContract() {
        return m_contract;
    }

    public String getConid() {
        return m_conid;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
