/*
 * Reads one roll reply's fields from an AlertMessage body once, in the constructor, and exposes
 * them through getters. Sub type, old conidex and both expiry types are read with optValue.
 * Conidex, company name and description are read with value.
 */
package app.contracts;

import app.fix.AlertMessage;
import app.fix.Message2;

import app.xml.tags.AlertFieldIds;

public class ContractRollReply {

    public final String  subType;
    public final String  oldConidex;
    public final String  conidex;
    public final String  companyName;
    public final String  description;
    public final Integer expiryType;
    public final Integer expiryTypeNext;

    public ContractRollReply(AlertMessage msg) {
        Message2 fix = msg.body();
        subType = AlertFieldIds.SUB_TYPE.optValue(fix);
        oldConidex = AlertFieldIds.OLD_CONIDEX.optValue(fix);
        conidex = AlertFieldIds.CONIDEX.value(fix);
        companyName = AlertFieldIds.COMPANY_NAME.value(fix);
        description = AlertFieldIds.DESCRIPTION.value(fix);
        expiryType = AlertFieldIds.EXPIRY_TYPE.optValue(fix);
        expiryTypeNext = AlertFieldIds.EXPIRY_TYPE_NEXT.optValue(fix);
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getConidex() {
        return conidex;
    }

    public String getOldConidex() {
        return oldConidex;
    }

    public String getDescription() {
        return description;
    }

    public Integer getExpiryType() {
        return expiryType;
    }

    public Integer getExpiryTypeNext() {
        return expiryTypeNext;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public String toString() {
        // The labels carry m_ prefixes and call oldConidex m_conidexOld, so they differ from the
        // field names.
        return "ContractRollReply ["
                + "m_subType=" + subType
                + ", m_conidexOld="+ oldConidex
                + ", m_conidex="+ conidex
                + ", m_companyName=" + companyName
                + ", m_description=" + description
                + ", m_expiryType=" + expiryType
                + ", m_expiryTypeNext=" + expiryTypeNext
                + "]";  }
}
