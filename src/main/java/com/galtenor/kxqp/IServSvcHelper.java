/*
 * Defines a binder interface with a single call, onEvent, plus its receiving side. BinderStub
 * registers the descriptor and unpacks the matching transaction in onTransact, then runs the
 * subclass's onEvent.
 */
package com.galtenor.kxqp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of SmtServService (its onBind returns a BinderStub).
 */
public interface IServSvcHelper extends IInterface {

    String DESCRIPTOR = "com.galtenor.kxqp.IServSvcHelper";

    int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

    void onEvent() throws RemoteException;

    /** Local side: dispatches the onEvent transaction to onEvent(). */
    abstract class BinderStub extends Binder implements IServSvcHelper {

        public BinderStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onEvent) {
                // Throws when the parcel's interface token is not this descriptor, so onEvent runs
                // only for callers written against this interface.
                data.enforceInterface(DESCRIPTOR);
                onEvent();
                // A oneway call arrives without a reply parcel, hence the null check.
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            // Other codes, including the framework's interface and dump transactions, are left to
            // Binder.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
