/*
 * An empty final class with no members, fields or methods.
 */
package atws.activity.account;

public final class AccountHelper {
}
