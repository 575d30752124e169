/*
 * Declares an empty abstract type with no fields or methods.
 */
package atws.activity.contractdetails2;

public abstract class CdSectionBase {
}
