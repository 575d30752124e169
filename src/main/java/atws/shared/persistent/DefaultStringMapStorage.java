/*
 * A StringMapStorage built with no default value, so the record's own default applies.
 */
package atws.shared.persistent;

public class DefaultStringMapStorage extends StringMapStorage {
}
