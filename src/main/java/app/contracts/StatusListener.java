/*
 * Receives text through onText and reports a validity flag through isValid.
 */
package app.contracts;

public interface StatusListener {
    void onText(String str);

    boolean isValid();
}
