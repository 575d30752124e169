/*
 * Empty abstract base with no members; subclasses supply all state.
 */
package atws.activity.contractdetails4;

public abstract class ContractDetails4ModelBase {
}
