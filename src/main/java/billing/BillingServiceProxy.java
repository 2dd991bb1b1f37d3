/*
 * Serves as a base for hand-written Binder proxies to a remote in-app billing service. A caller
 * gets a request parcel from newInterfaceParcel, writes its arguments, then passes it to
 * transactAndRead. That call recycles the request and returns the reply, which the caller must
 * read and recycle.
 */
package billing;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BillingServiceProxy implements IInterface
{
    private final IBinder remote;
    private final String descriptor;

    protected BillingServiceProxy(final IBinder remote, final String descriptor)
    {
        this.remote = remote;
        // Every parcel from newInterfaceParcel carries this fixed token, which the remote side
        // checks before handling the call.
        this.descriptor = "com.android.vending.billing.IInAppBillingService";
    }

    protected final Parcel newInterfaceParcel()
    {
        final Parcel newParcel = Parcel.obtain();
        newParcel.writeInterfaceToken(this.descriptor);
        return newParcel;
    }

    /**
     * The request parcel is always recycled here, so callers must not reuse it; flags 0 makes a
     * blocking two-way call.
     */
    protected final Parcel transactAndRead(int code, final Parcel dataParcel) throws RemoteException
    {
        final Parcel reply = Parcel.obtain();

        try
        {
            this.remote.transact(code, dataParcel, reply, 0);
            // An exception written by the remote side is rethrown here; otherwise the read
            // position moves past the header so the caller reads results next.
            reply.readException();
        }
        catch (RuntimeException e)
        {
            // The reply is freed before rethrowing because the caller never receives it.
            reply.recycle();
            throw e;
        }
        finally
        {
            dataParcel.recycle();
        }
        return reply;
    }

    @Override
    public final IBinder asBinder()
    {
        return this.remote;
    }
}
