package app.receiver;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    @Test
    public void resultSentThroughTheParcelledProxyReachesTheReceiver() {
        // One-element arrays let the anonymous receiver hand its results back to the test.
        final int[] code = {0};
        final String[] text = {null};
        ResultReceiver sender = new ResultReceiver(Parcel.obtain()) {
            @Override protected void onResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                text[0] = resultData.getString("k");
            }
        };
        Parcel parcel = Parcel.obtain();
        // Writes the receiver into a parcel; the position is rewound before reading it back.
        sender.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiverInterface remote = new ResultReceiver(parcel).receiver;
        // This Binder forwards each transaction to the stub read back from the parcel. The call
        // therefore goes through asInterface's proxy and its marshalling, not a direct method
        // call.
        ResultReceiverInterface proxy = ResultReceiverInterface.ResultReceiverStub.asInterface(new android.os.Binder() {
            @Override protected boolean onTransact(int c, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return ((ResultReceiverInterface.ResultReceiverStub) remote).onTransact(c, data, reply, flags);
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("k", "done");
        proxy.onReceiveResult(7, bundle);

        assertEquals(7, code[0]);
        assertEquals("done", text[0]);
    }
}
