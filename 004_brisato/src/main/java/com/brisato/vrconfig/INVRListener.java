/*
 * Binder IPC contract through which a remote process drives a VR client: it can reset the tracker,
 * ask for the package name and SDK version, and switch the FPS display, log level, debug mode,
 * distortion state and low-power mode. Stub is the receiving side: onTransact checks the interface
 * token, unpacks the arguments and calls the abstract methods an implementer provides. Proxy is
 * the calling side: each method writes the token and arguments into a Parcel, makes a blocking
 * transact with the matching code and reads back any reply. asInterface chooses between a local
 * Stub and a new Proxy, so callers use the same interface whether the listener is in their process
 * or another one.
 */
package com.brisato.vrconfig;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INVRListener extends IInterface {

    void resetTracker() throws RemoteException;

    String getPackageName() throws RemoteException;

    void setFPS(boolean enabled) throws RemoteException;

    void setLogLev(int level) throws RemoteException;

    int getSdkVersion() throws RemoteException;

    void setDebug(boolean enable) throws RemoteException;

    void setDistortionStat(int distortionStat) throws RemoteException;

    void setLowPowerMode(boolean enableLowPower) throws RemoteException;

    public abstract class Stub extends Binder implements INVRListener {

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, and
            // that is how asInterface avoids building a proxy inside the same process.
            attachInterface(this, "com.brisato.vrconfig.INVRListener");
        }

        public static INVRListener asInterface(IBinder binder) {
            // A null binder maps to a null listener; the Stub in INVRService depends on this when
            // a client registers null.
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface("com.brisato.vrconfig.INVRListener");
            // Binders from the same process yield the Stub itself, so calls become direct Java
            // calls with no parceling.
            if (iin != null && (iin instanceof INVRListener)) {
                return (INVRListener) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes 1 to 8 are the only link between Proxy methods and these cases; renumbering
            // one side without the other sends a call to the wrong method.
            switch (code) {
                // Answers the framework's descriptor query with the same string that is used as
                // the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.brisato.vrconfig.INVRListener");
                    return true;
                }
                case 1: {
                    // enforceInterface throws a SecurityException if the caller's token differs
                    // from this descriptor, so a mismatched client never reaches the
                    // implementation.
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    this.resetTracker();
                    // The no-exception header is written before any result because Proxy reads
                    // that header first and only then the value.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    String _result = this.getPackageName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    // Booleans travel as ints: any nonzero value reads as true, which matches
                    // Proxy writing 1 or 0.
                    this.setFPS(0 != data.readInt() );
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    this.setLogLev(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    int _result = this.getSdkVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    this.setDebug( 0 != data.readInt() );
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    this.setDistortionStat( data.readInt() );
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.brisato.vrconfig.INVRListener");
                    this.setLowPowerMode( 0 != data.readInt() );
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements INVRListener {
            /**
             * The remote binder that every call goes through; asBinder returns it unchanged.
             */
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.binder;
            }

            @Override
            public final void resetTracker() throws RemoteException {
                // Parcels come from a pool and must be recycled, and the finally block does that
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");
                    // Flags 0 make this a blocking two-way call that waits until the remote method
                    // has finished.
                    this.binder.transact(1, data, reply, 0);
                    // readException rethrows on this side any exception that the remote side
                    // recorded, before anything else is read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getPackageName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");

                    this.binder.transact(2, data, reply, 0);

                    reply.readException();

                    // The string is read only after the exception header, so it lines up with the
                    // Stub writing the result after writeNoException.
                    return reply.readString();
                } finally {

                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setFPS(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");

                    // The argument is written after the token, at the position where the Stub
                    // reads it; any added argument must keep the same order on both sides.
                    data.writeInt( enable?1:0 );

                    this.binder.transact(3, data, reply, 0);

                    reply.readException();
                } finally {

                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setLogLev(int level) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");
                    data.writeInt( level);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int getSdkVersion() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");
                    this.binder.transact(5, data, reply, 0);
                    reply.readException();
                    // The int is read after the exception header, in the same order as the Stub's
                    // writeNoException and then writeInt.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setDebug(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");
                    data.writeInt( enable?1:0);
                    this.binder.transact(6, data, reply, 0);
                    reply.readException();
                } finally {

                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setDistortionStat(int distortionStat) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");
                    data.writeInt( distortionStat );
                    this.binder.transact(7, data, reply, 0);
                    reply.readException();
                } finally {

                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setLowPowerMode(boolean enableLowPower) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRListener");

                    // true is sent as 1 and false as 0, and the Stub turns any nonzero value back
                    // into true.
                    _data.writeInt(enableLowPower?1:0);

                    this.binder.transact(8, _data, _reply, 0);

                    _reply.readException();

                } finally {

                    _reply.recycle();
                    _data.recycle();
                }

            }

        }

    }

}
