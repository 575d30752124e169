/*
 * Parses a contract search response into an ordered list of entries, each either a
 * MarketQueryRequest or a ContractDetailsMessage, plus the security types the response lists.
 * fromResponse runs AlertUtils.parseTagGroups over the response text twice, once for result groups
 * and once for sec-type entries, and adds the header and period fields to the result itself.
 */
package app.contracts;

import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.FixMessage;
import app.fix.LineEntry;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.BaseTagWriter;
import app.xml.tags.PortfolioChild;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContractSearchResult extends FixMessage {

    public final List entries = new ArrayList();
    public final List secTypeInfos = new ArrayList();

    public ContractSearchResult() {
        this((Integer) null);
    }

    /**
     * The argument is ignored.
     */
    public ContractSearchResult(Integer dummy) {
        super("");
    }

    public static ContractSearchResult fromResponse(AlertMessage message) {
        final ContractSearchResult result = new ContractSearchResult();

        result.addField(AlertFieldIds.HEADER.getHeader(message.getMessage()));

        final String s = message.getText();

        final int[] nestedTags = new int[] {
                AlertFieldIds.CHAIN_KEY_TAG.getTag(),
                AlertFieldIds.COMPANY_NAME.getTag()
        };
        final List allEntries = AlertUtils.parseTagGroups(nestedTags, s, false);
        final int sz = allEntries.size();

        ContractDetailsMessage messageToMerge = null;

        for (int i = 0; i < sz; i++) {
            final List entry = (List) allEntries.get(i);

            // Groups carrying the flag field become market query entries; all others are parsed as
            // plain contract details.
            if (BaseQueryRequest.hasFlagField(entry)) {
                final MarketQueryRequest marketQueryRequest = MarketQueryRequest.fromFields(entry);
                result.entries.add(marketQueryRequest);
            } else {
                final ContractDetailsMessage cdm = ContractDetailsMessage.fromPlainTags(entry);
                // A group without sections is held, and following groups are merged into it until
                // one brings sections; the merged message is then added as a single entry. A
                // header-only G1 followed by G2 with sections therefore yields one entry, and
                // groups still held when the loop ends are not added.
                if (messageToMerge == null) {
                    messageToMerge = cdm;
                } else {
                    messageToMerge.mergeFrom(cdm);
                }
                if (!messageToMerge.getContracts().isEmpty()) {
                    result.entries.add(messageToMerge);
                    messageToMerge = null;
                }
            }
        }

        final AlertFieldIds.IntKeyDescriptor periodDescriptor = AlertFieldIds.PERIOD_DESCRIPTOR;
        result.addField(periodDescriptor.parse(message.getValue(periodDescriptor.getTag())));

        final int secTypeEntryTags[] = new int[] { AlertFieldIds.SEC_TYPE_ENTRY.getTag() };
        final List secTypeEntries = AlertUtils.parseTagGroups(secTypeEntryTags, s, false);
        for (Iterator iterator = secTypeEntries.iterator(); iterator.hasNext(); ) {
            final List secTypeTags = (List) iterator.next();
            final SecTypeInfo secTypeInfo = SecTypeInfo.parseTags(secTypeTags);
            if (secTypeInfo != null)
                result.secTypeInfos.add(secTypeInfo);
        }
        return result;
    }

    public List getSecTypeInfos() {
        return secTypeInfos;
    }

    public List getEntries() {
        return entries;
    }

    public static class SecTypeInfo {
        public final String name;

        public SecTypeInfo(String name) {
            this.name = name;
        }

        /**
         * Creates a field for every tag but uses only SEC_TYPE_ENTRY, with the last one winning.
         * The name is the matched type's code, and null is returned when no known type was found.
         */
        public static SecTypeInfo parseTags(List secTypeTags) {
            SecurityType type = SecurityType.UNKNOWN;
            for (int i = 0, count = secTypeTags.size(); i < count; i++) {
                final LineEntry entry = (LineEntry) secTypeTags.get(i);
                AlertFieldIds.AlertFieldType f = AlertFieldIds.fromTag(entry.getTag());
                final PortfolioChild field = f.createField(entry.getValue());
                if (f == AlertFieldIds.SEC_TYPE_ENTRY)
                    type = SecurityType.fromCode(((BaseTagWriter)field).getStringValue());
            }
            return type != SecurityType.UNKNOWN ? new SecTypeInfo(type.getCode()) : null;
        }

        public String getName() {
            return name;
        }
    }
}
