package app.contracts;

import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import java.util.Set;

public class ContractDescription {

    public final int conId;
    public final String symbol;
    public final String description;
    public final String description2;
    public final String listingExchange;
    public final String marketDataAvailability;
    public final SecurityType secType;
    public String companyName;
    public final String underlying;
    public final String primaryExchange;
    public final FixMessage extraTags;

    public ContractDescription(Message2 message) {
        conId = AlertFieldIds.CONID.getInt(message);
        // The raw value is turned into text with String.valueOf before SecurityType.fromCode looks
        // up the type.
        secType = SecurityType.fromCode(String.valueOf(AlertFieldIds.SEC_TYPE.getValue(message)));
        companyName = AlertFieldIds.FULL_COMPANY_NAME.getValue(message);
        description = AlertFieldIds.DESCRIPTION.getValue(message);
        description2 = AlertFieldIds.DISPLAY_NAME.getValue(message);
        listingExchange = AlertFieldIds.LISTING_EXCHANGE.getValue(message);
        marketDataAvailability = AlertFieldIds.MARKET_DATA_AVAILABILITY.getValue(message);
        symbol = AlertFieldIds.SYMBOL.getValue(message);
        underlying = AlertFieldIds.UNDERLYING.getValue(message);
        primaryExchange = AlertFieldIds.PRIMARY_EXCHANGE.getValue(message);
        extraTags = parseTags(message);
    }

    /**
     * Walks every tag key of the message, including those already read into fields above, and adds
     * a field for each one AlertFieldIds knows. Unknown tags, and tags whose createField returns
     * null, are skipped. Fields are added in the order the message's key set yields them.
     */
    public static FixMessage parseTags(Message2 message) {
        final FixMessage extraTags = new FixMessage("");
        for (Integer tagCode : ((Set<Integer>)message.keySet())) {
            final String value = message.getString(tagCode);
            final AlertFieldIds.AlertFieldType tag = AlertFieldIds.fromBoxedTag(tagCode);
            if (tag != null) {
                final PortfolioChild field = tag.createField(value);
                if (field != null) {
                    extraTags.addField(field);
                }
            }
        }
        return extraTags;
    }

    public int getConId() {
        return conId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getUnderlying() {
        return underlying;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription2() {
        return description2;
    }

    public String getPrimaryExchange() {
        return primaryExchange;
    }

    public String getListingExchange() {
        return listingExchange;
    }

    public boolean isCombo() {
        return SecurityType.isBag(secType);
    }

    public boolean isBond() {
        return SecurityType.isBond(secType);
    }

    public boolean isFund() {
        return SecurityType.isFund(secType);
    }

    public boolean isForex() {
        return SecurityType.isForex(secType);
    }

    public boolean isCrypto() {
        return SecurityType.isCrypto(secType);
    }

    public SecurityType getSecType() {
        return secType;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return "ContractDescription[" +
                "conid=" + conId +
                ", secType=" + secType +
                ", symbol=" + symbol +
                ", description=" + description +
                ", description2=" + description2 +
                ", listingExchange=" + listingExchange +
                ", marketDataAvailability=" + marketDataAvailability +
                ']';
    }
}
