/*
 * Wraps a remote IBinder so that subclasses can build request parcels stamped with an interface
 * token and send them as transactions. zza() obtains a parcel and writes the token; the caller
 * fills it and passes it to zzb().
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Proxies {@link IBinder} to provide convenience methods. */
public abstract class zza implements IInterface {

  private final IBinder zza;
  private final String zzb;

  public zza(IBinder binder, String interfaceDescriptor) {
    this.zza = binder;
    this.zzb = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
  }

  @Override
  public final IBinder asBinder() {
    return zza;
  }

  public final Parcel zza() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(zzb);
    return parcel;
  }

  /**
   * Sends a synchronous call (flag 0) and rethrows any exception the remote side wrote. The
   * request parcel is always recycled, and on a RuntimeException the reply is too; on success the
   * caller owns the reply.
   */
  public final Parcel zzb(int method, Parcel parcel) throws RemoteException {
    Parcel result = Parcel.obtain();
    try {
      zza.transact(method, parcel, result, 0);
      result.readException();
    } catch (RuntimeException e) {
      result.recycle();
      throw e;
    } finally {
      parcel.recycle();
    }
    return result;
  }
}
