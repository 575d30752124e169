/*
 * Empty abstract class; it declares no fields or methods.
 */
package atws.activity.contractdetails;

public abstract class ContractDetailsMarker {
}
