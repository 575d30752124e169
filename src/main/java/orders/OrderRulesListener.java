/*
 * Receives an error text or an OrderRulesResponse.
 */
package orders;

public interface OrderRulesListener {
    void onError(String str);

    void onRules(OrderRulesResponse orderRulesResponse);
}
