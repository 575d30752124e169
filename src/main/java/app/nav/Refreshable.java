package app.nav;

/** For classes that can be refreshed */
public interface Refreshable {
  /**
   * AppFacade.getRefreshable returns the atws.activity.base type of the same name, not this one.
   */
  void refreshContent();
}
