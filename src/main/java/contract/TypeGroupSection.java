/*
 * Holds a group of contracts from one alert message: the group's code, name, description and
 * label, three value lists parsed from the message, and one ContractDescription per record. The
 * constructor reads everything once into final fields. parseValues decodes the lists, where each
 * entry is a value optionally marked as the default.
 */
package contract;

import app.fix.AlertMessage;

import app.fix.AlertUtils;

import app.fix.Message2;

import app.logging.StringUtils;

import app.contracts.ContractDescription;

import app.xml.tags.AlertFieldIds;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils;
import utils.PipeVector;

public class TypeGroupSection {

    /**
     * Filled only by the constructor, in record order.
     */
    public final PipeVector m_items = new PipeVector();

    /**
     * Null when the matching message field is empty, since parseValues returns null then.
     */
    public final ParsedValues m_primaryValues;
    public final ParsedValues m_secondaryValues;
    public final ParsedValues m_tertiaryValues;

    public final String m_typeCode;

    public final String m_typeName;

    public final String m_typeDescription;

    public final String m_groupLabel;

    /**
     * Field list passed to AlertUtils.filterRecords to choose which records become items.
     */
    public static final int[] requestedFields = new int[]{AlertFieldIds.TYPE_ID.getId()};

    public TypeGroupSection(AlertMessage message) {
        Message2 mainMessage = message.getMessage();

        m_typeName = AlertFieldIds.GROUP_NAME.get(mainMessage);
        m_typeDescription = AlertFieldIds.GROUP_DESCRIPTION.get(mainMessage);
        m_typeCode = AlertFieldIds.GROUP_CODE.get(mainMessage);
        m_primaryValues = parseValues(AlertFieldIds.PRIMARY_VALUES.get(mainMessage));
        m_secondaryValues = parseValues(AlertFieldIds.SECONDARY_VALUES.get(mainMessage));
        m_tertiaryValues = parseValues(AlertFieldIds.TERTIARY_VALUES.get(mainMessage));
        m_groupLabel = AlertFieldIds.GROUP_LABEL.get(mainMessage);

        PipeVector bonds = AlertUtils.filterRecords(requestedFields, message.getRecords());

        for (int i = 0, bondsSize = bonds.size(); i < bondsSize; i++) {
            Message2 objRecordMessage = (Message2) bonds.get(i);

            m_items.add(new ContractDescription(objRecordMessage));
        }
    }

    public PipeVector getItems() {
        return m_items;
    }

    public ParsedValues getPrimaryValues() {
        return m_primaryValues;
    }

    /**
     * Expects at least one item; check getItemCount first.
     */
    public ContractDescription getFirstItem() {
        return (ContractDescription) m_items.get(0);
    }

    public String getGroupLabel() {
        return m_groupLabel;
    }

    public int getItemCount() {
        return m_items.size();
    }

    public ParsedValues getTertiaryValues() {
        return m_tertiaryValues;
    }

    public ParsedValues getSecondaryValues() {
        return m_secondaryValues;
    }

    /**
     * Values in input order, plus the one marked as default, or null when none is marked.
     */
    public static class ParsedValues {

        /**
         * Its own list: the constructor copies the given values into it.
         */
        public final List values = new ArrayList();

        public final Object defaultValue;

        public ParsedValues(List valuesList) {
            this(valuesList, null);
        }

        public ParsedValues(List valuesList, Object defaultValue) {
            this.values.addAll(valuesList);
            this.defaultValue = defaultValue;
        }

        public List getValues() {
            return values;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Splits raw by LIST_SEPARATOR into entries, and each entry by ";" into a value and an
     * optional modifier. The first entry whose modifier is "true", in any case, becomes the
     * default. Later marked entries and any other modifiers are logged, but all values are kept.
     * For example, entries "A", "B;true", "C;TRUE" give [A, B, C] with default B and one logged
     * error. Returns null for empty input.
     */
    public static ParsedValues parseValues(String raw) {
        if (StringUtils.isEmpty(raw)) {
            return null;
        }

        List values = new ArrayList(2);
        String defaultValue = null;
        List<String> typeValues = utils.StringUtils.split(raw, FixUtils.LIST_SEPARATOR);
        for (String typeBitNValue : typeValues) {
            List typeNDefaultValue = utils.StringUtils.split(typeBitNValue, ";");
            if (CommonUtils.isCollectionEmpty(typeNDefaultValue)) {
                continue;
            }
            String nextType = (String) typeNDefaultValue.get(0);
            values.add(nextType);

            if (typeNDefaultValue.size() > 1) {
                if (defaultValue == null) {
                    if (CommonUtils.equalsIgnoreCase((String) typeNDefaultValue.get(1), "true")) {
                        defaultValue = nextType;
                    } else {
                        CommonUtils.logError(String.format("TypeGroupSection.parseStringValues: default value modifier '%s' is unexpected in '%s'", typeNDefaultValue.get(1), raw));
                    }
                } else {
                    CommonUtils.logError(String.format("TypeGroupSection.parseStringValues: more than one default values in '%s'", raw));
                }
            }
        }

        return new ParsedValues(values, defaultValue);
    }

}
