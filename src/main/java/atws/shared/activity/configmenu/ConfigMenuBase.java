/*
 * Empty abstract base type with no members or behavior.
 */
package atws.shared.activity.configmenu;

public abstract class ConfigMenuBase {
}
