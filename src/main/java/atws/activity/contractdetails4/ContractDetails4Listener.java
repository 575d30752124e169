/*
 * A single callback that opens the overnight link; ContractDetails4Subscription implements it.
 */
package atws.activity.contractdetails4;

public interface ContractDetails4Listener {
    void openOvernightLink();
}
