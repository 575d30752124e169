/*
 * Lets a section wrapper report to its host that it changed or updated, with its visibility.
 */
package atws.activity.contractdetails2;

public interface CdSectionCallbacks {
  void onSectionChanged(String id, BaseCdSectionWrapper wrapper, boolean isVisible);
  void onSectionUpdated(String id, BaseCdSectionWrapper wrapper, boolean isVisible);
}
