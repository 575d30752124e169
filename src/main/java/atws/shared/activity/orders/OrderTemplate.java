package atws.shared.activity.orders;

import app.contracts.SecurityType;

import control.Record;

/**
 * The order entry telemetry session of one order ticket, as the ticket screen drives it: the session
 * starts with the contract's type, new/modify and close flags, is marked started, gets its ticket
 * type, follows the record and ends with a manual exit when the user leaves without submitting.
 */
public interface OrderTemplate {

    void startSession(SecurityType securityType, boolean newOrder, Boolean closeOrder);

    void markStarted();

    void setTicketType(String ticketType);

    void setRecord(Record record);

    void updateRecord(Record record);

    void onManualExit(Record record);

    /** The order on the record was submitted from the ticket. */
    void onOrderSubmitted(Record record);
}
