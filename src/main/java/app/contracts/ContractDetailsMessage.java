/*
 * Query response that carries header fields itself and a list of ContractSection entries.
 * buildFromTags splits a flat tag list into header and sections; addContracts then uses the
 * header's FILTER_LIST and SPLIT_VALUES to mark matching sections disabled and to preset their
 * selected value. filterByWizardMode reshapes a section list around option-chain entries, and the
 * selection helpers report on or drop the disabled sections. The two ContractPredicateFactory
 * instances decide which tag starts a new section and what kind of section is created.
 */
package app.contracts;

import app.fix.FixMessage;
import app.fix.LineEntry;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import com.connection.fix.FixUtils;
import contract.ContractSection;
import contract.OptionsWizardMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.FeaturesHelper;

public class ContractDetailsMessage extends BaseQueryRequest {
    /**
     * Raw list of ContractSection; getContracts and sections hand out this same list, not a copy.
     */
    public final List contracts = new ArrayList();

    public ContractDetailsMessage() {
    }

    public ContractDetailsMessage(ContractDetailsMessage other) {
        super(other);
    }

    public static ContractDetailsMessage fromChainTags(List tags) {
        return buildFromTags(tags, optionChainFilter);
    }

    public static ContractDetailsMessage fromPlainTags(List tags) {
        return buildFromTags(tags, plainContractFilter);
    }

    /**
     * Tags before the first section-starting tag go onto the message itself; each tag the filter
     * accepts opens a new section that receives it and the tags after it. With the plain filter,
     * SYMBOL, SEC_TYPE=A, X, SEC_TYPE=B gives a header holding SYMBOL and two sections, the first
     * holding SEC_TYPE=A and X. Unknown tags are logged and dropped.
     */
    public static ContractDetailsMessage buildFromTags(List tags, ContractPredicateFactory filter) {
        final ContractDetailsMessage message = new ContractDetailsMessage();
        final int size = tags.size();
        final List contracts = new ArrayList();
        ContractSection currentContract = null;

        for (int i = 0; i < size; i++) {
            final LineEntry entry = (LineEntry) tags.get(i);
            final int tagCode = entry.getTag();
            final AlertFieldIds.AlertFieldType tag = AlertFieldIds.fromTag(tagCode);
            if (tag != null) {
                if (filter.test(tag)) {
                    currentContract = filter.createContract();
                    contracts.add(currentContract);
                }
                final FixMessage target = currentContract == null ? message : currentContract;
                target.addField(tag.createField(entry.getValue()));
            } else {
                CommonUtils2.logWarning("skipped unknown tag " + tagCode + "=" + entry.getValue());
            }
        }

        // Runs after every header tag is in place, because addContracts reads FILTER_LIST and
        // SPLIT_VALUES from the header.
        message.addContracts(contracts);
        return message;
    }

    /**
     * The copy gets a new item list holding the same items, keeps the disabled state, and is
     * flagged with setHasError(true).
     */
    public static ContractSection copyAsChain(ContractSection contract) {
        final ContractSection result = new ContractSection();
        result.getItems().addAll(contract.getItems());
        result.setHasError(true);
        result.setDisabled(contract.isDisabled());
        return result;
    }

    public static boolean isStockType(ContractSection contract) {
        return SecurityType.fromCode(contract.getTypeKey()) == SecurityType.STOCK;
    }

    public static boolean isNotFutures(ContractSection contract) {
        return !SecurityType.fromCode(contract.getTypeKey()).isBagKind();
    }

    public static boolean isComboType(ContractSection contract) {
        return SecurityType.fromCode(contract.getTypeKey()) == SecurityType.FUTURES_OPTION;
    }

    /**
     * Keeps every section except bag-kind ones whose type code is futures options.
     */
    public static boolean passesLegFilter(ContractSection contract) {
        return !SecurityType.fromCode(contract.getTypeKey()).isBagKind() ||
                !SecurityTypeInfo.fromCode(contract.getTypeCode()).isFuturesOptions();
    }

    /**
     * Bag sections whose type code is absent or an option/FOP are handled by the mode: DO_NOT_ADD
     * keeps them, REPLACE_OPTION_CHAIN keeps only a chain copy of the first and drops the rest,
     * and ADD_WITH_OPTION_CHAIN keeps them all and inserts one chain copy right after the first.
     * Every other section passes through unchanged and in order.
     */
    public static List filterByWizardMode(List contracts, OptionsWizardMode optWizard) {
        List result = new ArrayList();
        boolean added = false;
        for (ContractSection c : ((List<ContractSection>)contracts)) {
            SecurityType st = SecurityType.fromCode(c.getTypeKey());
            String cd = c.getTypeCode();
            if (SecurityType.isBag(st) && (cd == null || SecurityType.isOptionOrFop(SecurityType.fromCode(cd)))) {
                switch (optWizard) {
                    case DO_NOT_ADD:
                        result.add(c);
                        break;
                    case REPLACE_OPTION_CHAIN:
                        if (!added)
                            result.add(copyAsChain(c));
                        added = true;
                        break;
                    case ADD_WITH_OPTION_CHAIN:
                        result.add(c);
                        if (!added)
                            result.add(copyAsChain(c));
                        added = true;
                        break;
                }
            } else {
                result.add(c);
            }
        }
        // With the sec-type filter feature on, a list containing a stock section loses its
        // bag-kind sections; then a list containing a FUTURES_OPTION section loses bag sections
        // typed as futures options.
        if (!FeaturesHelper.getInstance().isSecTypeFilterEnabled())
            return result;
        if (((List<ContractSection>) result).stream().anyMatch(ContractDetailsMessage::isStockType))
            result = ((List<ContractSection>) result).stream().filter(ContractDetailsMessage::isNotFutures).collect(Collectors.toList());
        if (((List<ContractSection>) result).stream().anyMatch(ContractDetailsMessage::isComboType))
            result = ((List<ContractSection>) result).stream().filter(ContractDetailsMessage::passesLegFilter).collect(Collectors.toList());
        return result;
    }

    public boolean allSelected() {
        // Counts disabled sections from the front and stops at the first enabled one, so the
        // result is true only when every section is disabled; an empty list also gives true.
        int numDisabled = 0;
        for (final Iterator i = getContracts().iterator(); i.hasNext(); ) {
            final ContractSection contract = (ContractSection) i.next();
            if (contract.isDisabled())
                numDisabled++;
            else
                break;
        }
        return numDisabled == getContracts().size();
    }

    /**
     * showExcludedItems must not be null, as it is unboxed. The first two branches return the live
     * list; only the filtering branch returns a new list, without the disabled sections.
     */
    public List getSelectableContracts(Boolean showExcludedItems) {
        if (showExcludedItems)
            return getContracts();
        final List allowedExchanges = getAllowedExchanges();
        if (CommonUtils2.isCollectionEmpty(allowedExchanges))
            return getContracts();
        final List result = new ArrayList(getContracts());
        for (Iterator contractIterator = result.iterator(); contractIterator.hasNext(); ) {
            final ContractSection contract = (ContractSection) contractIterator.next();
            if (contract.isDisabled()) {
                contractIterator.remove();
            }
        }
        return result;
    }

    /**
     * super.mergeFrom runs first; the other message's sections are then run through addContracts,
     * which re-marks their disabled state from this message's FILTER_LIST and SPLIT_VALUES.
     */
    public void mergeFrom(ContractDetailsMessage target) {
        super.mergeFrom(target);
        addContracts(target.getContracts());
    }

    public final boolean hasSecType(final SecurityType optionType) {
        return !CommonUtils2.isCollectionEmpty(contracts) && CollectionUtils.findIndex(contracts, new SecTypeFilter(optionType, null)) >= 0;
    }

    public boolean hasOptionType() {
        return hasSecType(SecurityType.OPTION);
    }

    public boolean hasFutureType() {
        return hasSecType(SecurityType.FUTURE);
    }

    public boolean hasIndexType() {
        return hasSecType(SecurityType.INDEX);
    }

    /** The conid of the contract whose derivatives the message lists. */
    public String underlyingConid() {
        return AlertFieldIds.CONID.getFrom(this);
    }

    /** The number of contracts the message lists: the default limit of a search that repeats it. */
    public int getDefaultLimit() {
        return contracts.size();
    }

    /** That conid as a number, or null when it is missing or not a number. */
    public Integer conid() {
        // Unlike getConId, trailing text is not accepted: ' 8314 ' gives 8314, but '8314@X' gives
        // null where getConId returns 8314.
        String conid = underlyingConid();
        try {
            return conid != null ? Integer.valueOf(conid.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getDisplayName() {
        return AlertFieldIds.DISPLAY_NAME.getFrom(this);
    }

    /**
     * Returns true if at least one contract
     * in the message is disabled
     * */
    public boolean hasAnySelected() {
        // Returns false whenever no filter list is present, even if some sections are disabled.
        if (CommonUtils2.isCollectionEmpty(getAllowedExchanges()))
            return false;
        for (Iterator i = getContracts().iterator(); i.hasNext(); ) {
            final ContractSection cs = (ContractSection) i.next();
            if (cs.isDisabled())
                return true;
        }
        return false;
    }

    public boolean isSingleCombo() {
        // True only for exactly one section, and only when that section is an event contract.
        return contracts.size() == 1 && hasSecType(SecurityType.EVENT_CONTRACT);
    }

    public static class SecTypeFilter implements Predicate {
        public final SecurityType secType;

        /**
         * The second argument is ignored.
         */
        public SecTypeFilter(SecurityType secType, ContractFilterBase unused) {
            this(secType);
        }

        public SecTypeFilter(SecurityType secType) {
            this.secType = secType;
        }

        public boolean matches(ContractSection section) {
            return StringUtils.isSameAs(secType, SecurityType.fromCode(section.getTypeKey()));
        }

        public boolean test(Object o) {
            return matches((ContractSection) o);
        }
    }

    public List getAllowedExchanges() {
        final String filterList = AlertFieldIds.FILTER_LIST.getFrom(this);
        // Splitting with limit -1 keeps empty entries, so 'A,,B' gives three positions and each
        // index still lines up with the split tokens.
        return filterList == null ? null : Arrays.asList(filterList.split(",", -1));
    }

    public List getContracts() {
        return contracts;
    }

    public List sections() {
        return contracts;
    }

    /** Puts the sections in place of the ones the message holds (as they are, not filtered). */
    public void setSections(List sections) {
        contracts.clear();
        contracts.addAll(sections);
    }

    public String getSymbol() {
        return AlertFieldIds.SYMBOL.getFrom(this);
    }

    public String getCompanyName() {
        return AlertFieldIds.COMPANY_NAME.getFrom(this);
    }

    /** The company line with the exchange, shown when the name parts are missing. */
    public String getCompanyHeader() {
        return AlertFieldIds.COMPANY_HEADER.getFrom(this);
    }

    public String getFallbackCompanyName() {
        return getCompanyHeader();
    }

    public String getDerivativeName() {
        return AlertFieldIds.DERIVATIVE_NAME.getFrom(this);
    }

    public String getFullExchange() {
        return AlertFieldIds.EXCHANGE.getFrom(this);
    }

    public String getExtPosText() {
        return AlertFieldIds.EXT_POS_HOLDER.getFrom(this);
    }

    public int getConId() {
        return ComboContract.parseConId(underlyingConid());
    }

    /**
     * A section whose type key appears in the filter list is disabled; a bag-kind section not
     * found by its key is looked up again by its type info code, and a section found by neither is
     * re-enabled. When SPLIT_VALUES is present, the token at the same position becomes the
     * section's selected value, so that list needs at least as many entries as the filter list:
     * with FILTER_LIST 'A,B', a section of type B is disabled and gets the second token. Sections
     * are appended to the existing list.
     */
    public void addContracts(List contracts) {
        final List exchanges = getAllowedExchanges();
        final String[] tokens = getSplitTokens();
        for (Iterator i = contracts.iterator(); i.hasNext(); ) {
            final ContractSection contract = (ContractSection) i.next();
            int exchangeIndex = -1;
            if (exchanges != null) {
                exchangeIndex = exchanges.indexOf(contract.getTypeKey());
                if (exchangeIndex == -1 && SecurityType.fromCode(contract.getTypeKey()).isBagKind()) {
                    exchangeIndex = exchanges.indexOf(SecurityTypeInfo.fromCode(contract.getTypeCode()).getCode());
                }
            }
            contract.setDisabled(exchangeIndex != -1);

            if (tokens != null && exchangeIndex != -1) {
                contract.setSelectedValue(tokens[exchangeIndex]);
            }
        }
        this.contracts.addAll(contracts);
    }

    public String getDescription() {
        return AlertFieldIds.FILTER_DESCRIPTION.getFrom(this);
    }

    public String[] getSplitTokens() {
        final String splitList = AlertFieldIds.SPLIT_VALUES.getFrom(this);
        // Splits on FixUtils.LIST_SEPARATOR with limit -1, so empty tokens keep their positions.
        return splitList == null ? null : splitList.split(FixUtils.LIST_SEPARATOR, -1);
    }

    /**
     * Starts a new plain section at each SEC_TYPE tag.
     */
    public static final ContractPredicateFactory plainContractFilter = new ContractPredicateFactory() {
        public ContractSection createContract() {
            return new ContractSection();
        }

        public boolean matches(AlertFieldIds.AlertFieldType fieldType) {
            return fieldType == AlertFieldIds.SEC_TYPE;
        }

        public boolean test(Object o) {
            return matches((AlertFieldIds.AlertFieldType)o);
        }
    };

    public static final ContractPredicateFactory optionChainFilter = new ContractPredicateFactory() {
        public ContractSection createContract() {
            // Sections built from chain tags read their type key from their own OPTION_CHAIN
            // field.
            return new ContractSection() {
                public String getTypeKey() {
                    return AlertFieldIds.OPTION_CHAIN.getFrom(this);
                }
            };
        }

        public boolean matches(AlertFieldIds.AlertFieldType fieldType) {
            return fieldType == AlertFieldIds.OPTION_CHAIN;
        }

        public boolean test(Object o) {
            return matches((AlertFieldIds.AlertFieldType)o);
        }
    };

    public static final class ComboLegFilter implements Predicate {
        public final SecurityTypeInfo comboKey;

        public ComboLegFilter(SecurityTypeInfo comboKey) {
            this.comboKey = comboKey;
        }

        /**
         * Matches bag-kind sections that are not overridden and whose type info
         * StringUtils.isSameAs matches to the given combo key.
         */
        public boolean matches(ContractSection section) {
            final SecurityTypeInfo secTypeInfo = SecurityTypeInfo.fromCode(section.getTypeCode());
            final boolean comboOnly = SecurityType.fromCode(section.getTypeKey()).isBagKind()
                    && StringUtils.isSameAs(comboKey, secTypeInfo)
                    && !section.isOverride();
            return comboOnly;
        }

        public boolean test(Object o) {
            return matches((ContractSection) o);
        }
    }

    /**
     * In buildFromTags, test decides whether a tag starts a new section, and createContract
     * supplies that section.
     */
    public interface ContractPredicateFactory extends Predicate {
        ContractSection createContract();
    }
}
