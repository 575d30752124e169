/*
 * Client-side Binder proxy base: zza() obtains a Parcel already stamped with the fixed interface
 * token, the caller writes its arguments into it, then zzb(...) sends it as a one-way transaction.
 * Each Parcel from zza() should go to zzb exactly once, because zzb returns it to the pool.
 */
package com.google.android.play.core.review.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zza implements IInterface {
    private final IBinder zza;
    private final String zzb;

    public zza(IBinder binder, String descriptor) {
        this.zza = binder;
        this.zzb = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.zza;
    }

    public final Parcel zza() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.zzb);
        return obtain;
    }

    public final void zzb(int code, Parcel parcel) throws RemoteException {
        try {
            // One-way call with transaction code 2
            this.zza.transact(2, parcel, null, 1);
        } finally {
            // Recycling in finally returns the Parcel to the pool even when transact throws, so
            // callers must not read or write it afterwards.
            parcel.recycle();
        }
    }
}
