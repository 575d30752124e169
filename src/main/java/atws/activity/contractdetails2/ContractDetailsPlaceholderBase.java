/*
 * An empty abstract class with no members; subclasses inherit no behavior from it.
 */
package atws.activity.contractdetails2;

public abstract class ContractDetailsPlaceholderBase {
}
