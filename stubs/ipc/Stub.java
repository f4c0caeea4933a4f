// Stand-in for Google Play services' internal binder stub base (not in any published library):
// a Binder that carries its interface descriptor and hands each call on to dispatchTransaction.
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class Stub extends Binder implements IInterface {
    public final String descriptor;
    public final int firstTransaction;

    /** Codes from firstTransaction up to LAST_CALL_TRANSACTION are this interface's calls. */
    public Stub(String descriptor, int firstTransaction) {
        this.descriptor = descriptor;
        this.firstTransaction = firstTransaction;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < firstTransaction || code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        return dispatchTransaction(code, data, reply, flags);
    }
}
