/*
 * Defines a Binder contract with three calls: destroy, run a command line and get text back, and
 * run a command line against a passed file descriptor and get an int back. Stub is the receiving
 * side: onTransact checks the interface token, reads arguments from the request Parcel, calls the
 * abstract method and writes the reply. Proxy is the calling side: it writes the same arguments in
 * the same order, transacts with the matching code and reads the reply. asInterface chooses
 * between a same-process object and a Proxy. _Parcel writes a presence flag so a null parcelable
 * can cross the boundary.
 */
package it.mitevia.phonecheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import rikka.shizuku.ShizukuApiConstants;

/**
 * Binder contract of the shell service.
 */
public interface IShellService extends android.os.IInterface {
    /**
     * Proxy writes this string as the interface token and Stub checks it with enforceInterface, so
     * both ends must hold the same value or checked calls throw SecurityException.
     */
    String DESCRIPTOR = "it.mitevia.phonecheck.IShellService";

    void destroy() throws RemoteException;

    String execToString(String cmdline) throws RemoteException;

    int execToFd(String cmdline, android.os.ParcelFileDescriptor pfd)
            throws RemoteException;

    abstract class Stub extends Binder implements IShellService {
        /**
         * This code comes from ShizukuApiConstants, not from FIRST_CALL_TRANSACTION plus an
         * offset, so the token check in onTransact covers destroy only if that constant falls
         * inside the call range.
         */
        static final int TRANSACTION_destroy = ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy;
        /**
         * Proxy and Stub share these constants, so renumbering one changes both ends built from
         * this file together but no longer matches a peer still using the old numbers.
         */
        static final int TRANSACTION_execToString = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_execToFd = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object directly when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IShellService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface is non-null only for a Stub in this process; then calls skip
            // parceling, otherwise every call goes through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IShellService)
                    ? (IShellService) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION lies outside the call range, so a descriptor query is answered
            // without any token check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // writeNoException comes before any result because Proxy calls readException first
                // and only then reads the value.
                case TRANSACTION_destroy:
                    destroy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_execToString:
                    String result = execToString(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_execToFd:
                    String cmdline = data.readString();
                    // Reads the flag written by _Parcel.writeTypedObject; pfd arrives as null when
                    // the caller passed null and is handed to execToFd unchanged.
                    android.os.ParcelFileDescriptor pfd =
                            _Parcel.readTypedObject(data,
                                    android.os.ParcelFileDescriptor.CREATOR);
                    int rc = execToFd(cmdline, pfd);
                    reply.writeNoException();
                    reply.writeInt(rc);
                    return true;
            }
            // Unknown codes fall through to Binder's own handling, which returns false for codes
            // it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShellService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void destroy() throws RemoteException {
                // Each call takes two Parcels from the pool and recycles both in finally, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_destroy, data, reply, 0);
                    // readException rethrows an exception that the remote side wrote into the
                    // reply; after a writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String execToString(String cmdline) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmdline);
                    mRemote.transact(Stub.TRANSACTION_execToString, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int execToFd(String cmdline, android.os.ParcelFileDescriptor pfd)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the read order in onTransact: string first, then the
                    // flagged descriptor.
                    data.writeString(cmdline);
                    // A null pfd writes only the int 0; a non-null one writes 1 followed by the
                    // descriptor's own parcel data.
                    _Parcel.writeTypedObject(data, pfd, 0);
                    mRemote.transact(Stub.TRANSACTION_execToFd, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** Helpers for writing and reading nullable parcelable objects. */
    class _Parcel {
        /**
         * Paired with readTypedObject; the leading int is what allows a null value to round-trip.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(
                Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        private static <T> T readTypedObject(Parcel in,
                android.os.Parcelable.Creator<T> creator) {
            // Any non-zero flag counts as present, though writeTypedObject only ever writes 1.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }

    /** Default no-op implementation. */
    class Default implements IShellService {
        /**
         * Every call here does nothing: destroy returns, execToString gives null, execToFd gives 0
         * and asBinder gives null.
         */
        @Override
        public void destroy() throws RemoteException { }

        @Override
        public String execToString(String cmdline) throws RemoteException {
            return null;
        }

        @Override
        public int execToFd(String cmdline, android.os.ParcelFileDescriptor pfd)
                throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
