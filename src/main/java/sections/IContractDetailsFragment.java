package sections;

import app.impact.icons.FlagSet;

import atws.shared.activity.base.BaseSubscription;

import contractdetails.SectionsHost;

import control.Record;

/**
 * A section fragment of the impact contract details screen as the screen drives it: it gets the
 * host and the record, reports the market data fields it needs and is shown when the record lists
 * its code name.
 */
public interface IContractDetailsFragment {

    void setHost(SectionsHost host);

    void setRecord(Record record);

    void updateRecord(Record record);

    /**
     * Fields of the contract's quote that the section shows; null for none.
     */
    FlagSet getQuoteFields();

    /**
     * Fields that stock and combo contracts request on the plain record; null for none.
     */
    FlagSet getFilteredFields();

    BaseSubscription getSubscription();

    boolean isSectionEnabled();

    String getCodeName();
}
