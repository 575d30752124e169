/*
 * Abstract marker type taken by a CdSectionUrls constructor that does not read it.
 */
package atws.shared.persistent;

public abstract class CdSectionPlaceholder {
}
