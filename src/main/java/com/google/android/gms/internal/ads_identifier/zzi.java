/*
 * Holds a shared volatile zzh instance and two static methods with empty bodies.
 */
package com.google.android.gms.internal.ads_identifier;

import android.annotation.TargetApi;

public abstract class zzi {

  private static volatile zzh zza = new zzg();

  @TargetApi(28)
  public static void zza() {
  }

  public static void zzb(int tier) {
  }
}
