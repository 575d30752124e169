/*
 * Host contract combining RecordListener with access to an Activity, its layout inflater, views,
 * title and a loading indicator.
 */
package app.fenvenia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import control.RecordListener;

public interface ActivityHost extends RecordListener {

  int getContentResId();

  LayoutInflater getLayoutInflater();

  View findViewById(int id);

  void setLoading(boolean loading);

  TextView getTitleView();

  Activity getActivity();

  void setTitleResId(int id);
}
