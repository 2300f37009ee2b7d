package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base implementation of an AIDL-style stub: routes {@link #onTransact} to
 * {@link #handleTransaction} after enforcing the interface descriptor.
 */
public class RemoteStub extends Binder implements IInterface {
    public RemoteStub(final String descriptor) {
        // Registering this object under the descriptor lets in-process callers get it back
        // directly from queryLocalInterface.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above LAST_CALL_TRANSACTION are system transactions, offered to Binder first
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // verify we are talking to the correct service
            data.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder did not handle also reach here, without the descriptor check.
        return handleTransaction(code, data);
    }

    /**
     * @return true if the transaction was handled, false otherwise
     */
    public boolean handleTransaction(int code, Parcel data) {
        // Throws NullPointerException unless a subclass overrides it.
        throw null;
    }
}
