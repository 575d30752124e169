package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Abstract Stub class for service AIDL interfaces. Abstracts out the handling of the {@link
 * IBinder} superclass and the {@link IInterface} interface.
 */
public abstract class zab extends Binder implements IInterface {

  public zab(String interfaceDescriptor) {
    attachInterface(this, interfaceDescriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  public abstract boolean zaa(int id, Parcel data, Parcel reply, int flags);

  @Override
  public final boolean onTransact(int id, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above 0xffffff lie past the user transaction range and go to Binder first. Lower codes
    // must carry this interface's token, or enforceInterface throws SecurityException.
    if (id > 0xffffff) {
      if (super.onTransact(id, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    // Also reached for high codes that Binder did not handle.
    return zaa(id, data, reply, flags);
  }
}
