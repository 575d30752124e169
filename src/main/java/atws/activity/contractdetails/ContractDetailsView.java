/*
 * Contract details host that can also be asked to redraw itself through refresh.
 */
package atws.activity.contractdetails;

public interface ContractDetailsView extends ContractDetailsHost {
    void refresh();
}
