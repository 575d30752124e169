/*
 * Receives either error text or a parsed ContractDetails, as ReplyHandler routes them.
 */
package app.contracts;

public interface DetailsListener {
    void onText(String str);

    void onReply(ContractDetails contractDetails);
}
