package com.google.android.gms.internal.base;

import android.os.Build;

/** Class to hold Build version checking logic. */
abstract class zan {

  /** Indicates if {@link android.os.Build.VERSION#SDK_INT} is at least API 33. */
  public static boolean zaa() {
    // Checked against the running device on every call.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }
}
