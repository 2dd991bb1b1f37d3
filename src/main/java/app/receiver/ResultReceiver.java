package app.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only a binder crosses the parcel. The handler and any subclass override of onResult stay in the
 * writing process.
 */
@SuppressLint({"BanParcelableUsage"})
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        public ResultReceiver createFromParcel(Parcel source) {
            return new ResultReceiver(source);
        }

        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final boolean detached;
    final Handler handler;
    ResultReceiverInterface receiver;

    class ResultDelivery implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDelivery(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ResultReceiver.this.onResult(this.resultCode, this.resultData);
        }
    }

    class ResultBinder extends ResultReceiverInterface.ResultReceiverStub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.handler;
            if (handler != null) {
                // With a handler, onResult runs on that handler's thread. Without one, it runs on
                // the thread that delivered the binder call.
                handler.post(ResultReceiver.this.new ResultDelivery(resultCode, resultData));
            } else {
                ResultReceiver.this.onResult(resultCode, resultData);
            }
        }
    }

    // A copy read from a parcel has no handler. Its receiver is null when the parcel carried a
    // null binder.
    ResultReceiver(Parcel in) {
        this.detached = false;
        this.handler = null;
        this.receiver = ResultReceiverInterface.ResultReceiverStub.asInterface(in.readStrongBinder());
    }

    // Does nothing here; subclasses override it to handle results.
    protected void onResult(int resultCode, Bundle resultData) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Synchronized so that concurrent writes create a single ResultBinder, and every parcel
        // carries the same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultBinder();
            }
            out.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
