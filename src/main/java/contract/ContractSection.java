package contract;

import app.fix.FixMessage;

import app.logging.StringUtils;

import app.contracts.SecurityType;
import app.contracts.SecurityTypeInfo;

import app.resources.StringIds;

import app.xml.tags.AlertFieldIds;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

import resources.StringResources;

import utils.CommonUtils;
import utils.PipeVector;

public class ContractSection extends FixMessage {

    /**
     * UI state kept on the object rather than in the message fields; nothing in this class derives
     * it.
     */
    public String fallbackValue;
    public String selectedValue;

    public boolean disabled;

    public boolean useOverride;

    public String overrideValue;

    public boolean hasError = false;


    public ContractSection() {
        super("");
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean hasError() {
        return hasError;
    }

    /** The entries of the section: the fields of its message. */
    public List getItems() {
        return getFields();
    }

    /**
     * Splits the ISSUERS field into entries by LIST_SEPARATOR, and each entry into id and name by
     * ITEM_SEPARATOR; a missing name falls back to the id. For example, entries "A" and "B" +
     * ITEM_SEPARATOR + "Beta" give FilterValue("A","A") and FilterValue("B","Beta"). An empty
     * field gives an empty list.
     */
    public List getIssuerList() {
        List rv = new ArrayList();
        String fixString = AlertFieldIds.ISSUERS.getValue(this);
        if (StringUtils.isNotEmpty(fixString)) {
            List<String> issuers = utils.StringUtils.split(fixString, FixUtils.LIST_SEPARATOR);
            for (String issInfo : issuers) {
                List issData = utils.StringUtils.split(issInfo, FixUtils.ITEM_SEPARATOR);
                // An entry whose split comes back empty is logged and skipped.
                if (!CommonUtils.isCollectionEmpty(issData)) {
                    String issId = (String) issData.get(0);
                    String name = issData.size() > 1 ? (String) issData.get(1) : issId;
                    rv.add(new BondFilteringCommand.FilterValue(issId, name));
                } else {
                    CommonUtils.logError(String.format("contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\"", issData, fixString));
                }
            }
        }
        return rv;
    }

    public String getFilterString() {
        return AlertFieldIds.FILTER.getValue(this);
    }

    /**
     * Splits the FILTER field on ";"; an empty field gives a new empty PipeVector.
     */
    public PipeVector getFilterList() {
        String filterString = getFilterString();
        PipeVector rv = StringUtils.isNotEmpty(filterString) ? utils.StringUtils.splitToList(filterString, ";") : new PipeVector();
        return rv;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setOverride(boolean override, String overrideValue) {
        this.useOverride = override;
        this.overrideValue = overrideValue;
    }

    public boolean isOverride() {
        return useOverride;
    }

    public String getOverrideValue() {
        return overrideValue;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }


    /** The security type of the section: its type key (a combo section's type code names its legs' type). */
    public String secType() {
        return getTypeKey();
    }

    /** The section's security category; "NONE" (SectionCategory.NONE) when it has none. */
    public String category() {
        String category = AlertFieldIds.SECURITY_CATEGORY.getValue(this);
        return category != null ? category : contracts.SectionCategory.NONE.toString();
    }

    public String getTypeKey() {
        return AlertFieldIds.TYPE_KEY.getValue(this);
    }

    public String getFallbackValue() {
        return fallbackValue;
    }

    public String getTypeCode() {
        return AlertFieldIds.TYPE_CODE.getValue(this);
    }

    public int getTypeId() {
        return AlertFieldIds.TYPE_ID.get(this);
    }

    public String getTypeDescription() {
        return AlertFieldIds.TYPE_DESCRIPTION.getValue(this);
    }

    public String getTypeLabel() {
        return AlertFieldIds.TYPE_LABEL.getValue(this);
    }

    public String getRawValues() {
        return AlertFieldIds.RAW_VALUES.getValue(this);
    }

    /**
     * Never returns null, unlike TypeGroupSection.parseValues: an empty field gives an empty
     * ParsedValues. Only a value holding LIST_SEPARATOR or a ";true" marker needs the full parse.
     * Anything else is a plain ";" list with no default, so "a;b;c" gives [a, b, c]. A single
     * "a;true" goes to the full parse and gives [a] with default a.
     */
    public TypeGroupSection.ParsedValues getParsedValues() {
        String raw = getRawValues();
        if (!StringUtils.isNotEmpty(raw)) {
            return new TypeGroupSection.ParsedValues(new ArrayList(0));
        }

        if (raw.contains(FixUtils.LIST_SEPARATOR) || raw.contains(";true")) {
            return TypeGroupSection.parseValues(raw);
        }

        return new TypeGroupSection.ParsedValues(utils.StringUtils.splitToList(raw, ";"));
    }

    /**
     * Only bag-kind types show a per-section label. That label comes from the type code, is
     * replaced by the override value when override is on, and gives way to the SECTION_ERROR text
     * when hasError is set. Other types show the type's resolved name, ignoring both override and
     * error.
     */
    public String getDisplayValue() {
        SecurityType securityType = SecurityType.fromCode(getTypeKey());

        if (securityType.isBagKind()) {
            String currentValue = SecurityTypeInfo.fromCode(getTypeCode()).getLabel();
            currentValue = isOverride() ? getOverrideValue() : currentValue;
            return hasError ? StringResources.getString(StringIds.SECTION_ERROR) : currentValue;
        }

        return securityType.resolveName();
    }
}
