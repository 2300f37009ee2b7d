package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base implementation of an AIDL-style remote proxy: wraps an {@link IBinder}
 * and writes outgoing parcels with the interface descriptor header.
 */
public class RemoteProxy implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public RemoteProxy(IBinder binder, final String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The descriptor header must come first, because the receiving stub checks it with
        // enforceInterface before reading anything else.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /** Send the parcel (one-way) and always recycle it. */
    public final void transactAndRecycle(int code, Parcel data) {
        try {
            // A one-way call has no reply, so null is passed as the reply parcel and the call does
            // not wait for the receiver.
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // Never returns normally. The throw only keeps the compiler's flow analysis satisfied.
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
