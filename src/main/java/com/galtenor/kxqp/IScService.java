/*
 * Declares a binder interface with no methods. Stub attaches the descriptor to a local Binder, and
 * asInterface turns a binder received on connection into either that same Stub or a bare Proxy.
 * Since there are no calls to forward, the Proxy only keeps the remote binder so that asBinder can
 * return it.
 */
package com.galtenor.kxqp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the keep-alive companion SmtCService. SmtServService binds to it only to
 * hold a connection (and to notice the disconnect); no calls are made through it.
 */
public interface IScService extends IInterface {

    String DESCRIPTOR = "com.galtenor.kxqp.IScService";

    /** Local side, returned by SmtCService.onBind. */
    abstract class Stub extends Binder implements IScService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub when the service runs in this process, otherwise a proxy around the
         * remote binder; null for a null binder.
         */
        public static IScService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the Stub only when the binder lives in this process and
            // was attached under this descriptor; in every other case a proxy is built.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IScService) {
                return (IScService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
