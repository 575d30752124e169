/*
 * Empty abstract class that declares no members of any kind.
 */
package atws.activity.lorvavia.debitcard;

public abstract class DebitCardStub {
}
