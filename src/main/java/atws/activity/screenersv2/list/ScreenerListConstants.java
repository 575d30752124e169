/*
 * Empty holder class for screener list constants; it declares no members.
 */
package atws.activity.screenersv2.list;

public final class ScreenerListConstants {
}
