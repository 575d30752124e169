package app.fenvenia;

import android.view.LayoutInflater;
import android.view.View;

/**
 *
 * A simple interface for wrapping View and LayoutInflater objects.
 *
 */
public interface ViewHost {

  int getContentResId();

  LayoutInflater getLayoutInflater();

  View getRootView2();

  /**
   * The title is given as a resource id, not as text.
   */
  void setTitleResId(int titleId);

}
