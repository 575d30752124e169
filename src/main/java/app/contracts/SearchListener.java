/*
 * Receives text through onText and parsed search results through onSummary.
 */
package app.contracts;

public interface SearchListener {
    void onText(String str);

    void onSummary(ContractSearchResult contractSummary);
}
