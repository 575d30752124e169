/*
 * Declares an empty abstract type with no members or behavior.
 */
package atws.activity.contractdetails4;

public abstract class ContractDetailsBase {
}
