/*
 * Declares an empty abstract base type that has no members.
 */
package atws.activity.lorvavia.debitcard;

public abstract class LorvaViaCardBase {
}
