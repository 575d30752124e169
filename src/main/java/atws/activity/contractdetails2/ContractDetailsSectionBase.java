/*
 * Declares an empty abstract base class with no members.
 */
package atws.activity.contractdetails2;

public abstract class ContractDetailsSectionBase {

}
