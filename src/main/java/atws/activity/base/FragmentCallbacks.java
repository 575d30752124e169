package atws.activity.base;

import app.attrs.TwsPlatform;

/**
 * Interface with a refresh request and a getter for TwsPlatform status info.
 */
public interface FragmentCallbacks {

  void onRefreshRequested2();

  TwsPlatform getStatusInfo();

}
