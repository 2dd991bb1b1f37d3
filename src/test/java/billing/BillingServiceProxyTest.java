package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceProxyTest {
    /**
     * Interface token. The binder below enforces it, so calls must carry the same string.
     */
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** A caller of the in-app billing service, extending the proxy as the app's billing code does. */
    private static final class BillingService extends BillingServiceProxy {
        BillingService(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            // Arguments are written in the order the service reads them: version, package, type.
            Parcel data = newInterfaceParcel();
            data.writeInt(apiVersion);
            data.writeString(packageName);
            data.writeString(type);
            // The exception the service writes is thrown again from this call, as the test
            // expects.
            Parcel reply = transactAndRead(IBinder.FIRST_CALL_TRANSACTION, data);
            int response = reply.readInt();
            // The caller recycles the reply once its int is read.
            reply.recycle();
            return response;
        }
    }

    @Test
    public void callReachesTheServiceAndReturnsItsReplyOrThrowsItsException() throws RemoteException {
        BillingService service = new BillingService(new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(DESCRIPTOR);   // the service side refuses a call without its token
                int apiVersion = data.readInt();
                String packageName = data.readString();
                String type = data.readString();
                if (!type.equals("inapp")) {
                    // The message travels with the exception and is checked on the rethrown one.
                    reply.writeException(new IllegalArgumentException("unknown type " + type));
                } else {
                    reply.writeNoException();
                    // 0 when supported, 3 otherwise. writeNoException comes before the int, and a
                    // reply with an exception carries no int.
                    reply.writeInt(apiVersion >= 3 && packageName.equals("online.dalvalor.miroir3") ? 0 : 3);
                }
                return true;
            }
        });

        assertEquals(0, service.isBillingSupported(3, "online.dalvalor.miroir3", "inapp"));
        assertEquals(3, service.isBillingSupported(2, "online.dalvalor.miroir3", "inapp"));
        try {
            service.isBillingSupported(3, "online.dalvalor.miroir3", "subs");
            fail("the service's exception was not thrown again");
        } catch (IllegalArgumentException e) {
            assertEquals("unknown type subs", e.getMessage());
        }
    }
}
