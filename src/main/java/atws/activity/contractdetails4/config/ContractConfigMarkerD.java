/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package atws.activity.contractdetails4.config;

public abstract class ContractConfigMarkerD {
}
