/*
 * Declares an empty abstract class that has no fields, constructors or methods.
 */
package atws.activity.contractdetails2;

public abstract class ContractDetailsMarkerC {
}
