/*
 * Fixed table of named links, each pairing a LinkType with a string id. Several entries share one
 * type, so the type alone does not pick a link. getByLinkKey maps an id string back to its entry.
 */
package links;

/**
 * Links that the app looks up by kind and id.
 */
public enum LinksDescriptor {
    /**
     * Ids differ across all entries, so getByLinkKey finds at most one match; a repeated id would
     * only ever return the earlier entry.
     */
    CRYPTO_TRANSFERS(LinkType.TRANSFERS, "crypto_transfers"),
    DEPOSIT_CRYPTO(LinkType.DEPOSIT, "deposit_crypto"),
    FUNDS_TRANSFER_INTERNAL(LinkType.TRANSFERS, "internal_transfer"),
    FUND_DEPOSIT(LinkType.DEPOSIT, "fund_deposit"),
    FUND_WITHDRAW(LinkType.WITHDRAW, "fund_withdraw"),
    GETTING_STARTED_FAQ(LinkType.HELP, "getting_started_faq"),
    STATEMENTS_AND_TAX(LinkType.STATEMENTS_AND_TAX, "statements_and_tax"),
    TAX_FORMS(LinkType.STATEMENTS_AND_TAX, "tax_forms"),
    TRADE_REPORTS(LinkType.STATEMENTS_AND_TAX, "trade_reports"),
    TRANSFER_FUNDS_DEPOSIT(LinkType.TRANSFERS, "transfer_funds_deposit"),
    TRANSFER_FUNDS_WITHDRAWAL(LinkType.TRANSFERS, "transfer_funds_withdrawal"),
    TRANSFER_POSITIONS(LinkType.TRANSFERS, "transfer_positions");

    private final LinkType linkType;
    private final String linkId;

    LinksDescriptor(LinkType linkType, String linkId) {
        this.linkType = linkType;
        this.linkId = linkId;
    }

    public LinkType linkType() {
        return linkType;
    }

    public String linkId() {
        return linkId;
    }

    /** The descriptor of the link id, or null. */
    public static LinksDescriptor getByLinkKey(String linkKey) {
        // Linear scan in declaration order; a null key matches nothing, since equals(null) is
        // false, and the method returns null.
        for (LinksDescriptor d : values()) {
            if (d.linkId.equals(linkKey)) {
                return d;
            }
        }
        return null;
    }
}
