/*
 * Defines a Binder contract for driving a remote mouse pointer: start/stop, enable, absolute and
 * relative moves, scroll, button press/release, connection query, state bundle and reset. Stub
 * decodes incoming transactions on the service side and calls the implementation. Proxy encodes
 * each call on the client side. Both sides must agree on the descriptor string, the per-method
 * transaction codes (1 start, 2 stop, 3 reset, 4 moveBy, 5 moveTo, 6 press, 7 release, 8 scroll, 9
 * isConnected, 10 getState, 11 setEnabled) and the argument order. Every call is synchronous (flag
 * 0), and exceptions thrown by the service travel back through writeNoException/readException.
 */
package com.brisato.virtualmouse.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VirtualMouseService extends IInterface {
	public abstract boolean isConnected() throws RemoteException;

	public abstract void start() throws RemoteException;

	public abstract void stop() throws RemoteException;

	public abstract void setEnabled(boolean enabled) throws RemoteException;

	public abstract void moveTo(int x, int y)
			throws RemoteException;

	public abstract void moveBy(int x, int y)
			throws RemoteException;

	public abstract void scroll(int amount) throws RemoteException;

	public abstract void pressButton(int button) throws RemoteException;

	public abstract void releaseButton(int button) throws RemoteException;

	public abstract Bundle getState() throws RemoteException;

	public abstract void reset() throws RemoteException;

	public static abstract class Stub extends Binder implements
			VirtualMouseService {
		/**
		 * Returns null for a null binder. If the binder lives in this process and already
		 * implements the interface, the local object is returned so no parceling happens.
		 * Otherwise the binder is wrapped in a Proxy.
		 */
		public static VirtualMouseService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj
					.queryLocalInterface("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
			if ((iin != null)
					&& ((iin instanceof VirtualMouseService)))
				return (VirtualMouseService) iin;
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
				throws RemoteException {
			// Must equal the token the Proxy writes and the string asInterface queries.
			// enforceInterface throws SecurityException when the caller's token differs.
			String STRING_DESCRIPTOR = "com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService";
			switch (code) {
			case 1:
				data.enforceInterface(STRING_DESCRIPTOR);
				start();
				reply.writeNoException();
				return true;
			case 2:
				data.enforceInterface(STRING_DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
			case 3:
				data.enforceInterface(STRING_DESCRIPTOR);
				reset();
				reply.writeNoException();
				return true;
			case 4:
				data.enforceInterface(STRING_DESCRIPTOR);
				// Java evaluates arguments left to right, so the first readInt is x and the second
				// is y, matching the order Proxy writes them.
				moveBy(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case 5:
				data.enforceInterface(STRING_DESCRIPTOR);
				moveTo(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case 6:
				data.enforceInterface(STRING_DESCRIPTOR);
				pressButton(data.readInt());
				reply.writeNoException();
				return true;
			case 7:
				data.enforceInterface(STRING_DESCRIPTOR);
				releaseButton(data.readInt());
				reply.writeNoException();
				return true;
			case 8:
				data.enforceInterface(STRING_DESCRIPTOR);
				scroll(data.readInt());
				reply.writeNoException();
				return true;
			case 9:
				data.enforceInterface(STRING_DESCRIPTOR);
				boolean bool = isConnected();
				reply.writeNoException();
				// A boolean is sent as an int, 1 for true and 0 for false.
				reply.writeInt(bool ? 1 : 0);
				return true;
			case 10:
				data.enforceInterface(STRING_DESCRIPTOR);
				Bundle bundle = getState();
				reply.writeNoException();
				// A presence flag precedes the bundle (1 then the contents, or 0 for null);
				// Proxy.getState reads the same flag before unparceling.
				if (bundle != null) {
					reply.writeInt(1);
					bundle.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			case 11:
				data.enforceInterface(STRING_DESCRIPTOR);
				// Any nonzero int means enabled.
				setEnabled(0 != data.readInt());
				reply.writeNoException();
				return true;
			// This is the value of IBinder.INTERFACE_TRANSACTION. It answers a descriptor query
			// and is deliberately not guarded by enforceInterface.
			case 1598968902:
				reply.writeString(STRING_DESCRIPTOR);
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flag);
		}

		/**
		 * Each method obtains two parcels, writes the interface token and arguments, and transacts
		 * with its fixed code. readException then rethrows any remote exception. The finally block
		 * recycles both parcels even when the call throws.
		 */
		static final class Proxy implements VirtualMouseService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public final IBinder asBinder() {
				return mRemote;
			}

			public final boolean isConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					mRemote.transact(9, data, reply, 0);
					reply.readException();
					// Any nonzero reply means connected.
					boolean bool = 0 != reply.readInt() ? true : false;
					return bool;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void start() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void stop() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					mRemote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void setEnabled(boolean enabled)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					// Encoded as 1/0 to match the Stub's nonzero check.
					data.writeInt(enabled ? 1 : 0);
					mRemote.transact(11, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void moveTo(int x, int y) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					// x must be written before y to match the Stub's read order.
					data.writeInt(x);
					data.writeInt(y);
					mRemote.transact(5, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void moveBy(int x, int y) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					data.writeInt(x);
					data.writeInt(y);
					mRemote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void scroll(int d) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					data.writeInt(d);
					mRemote.transact(8, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void pressButton(int button) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					data.writeInt(button);
					mRemote.transact(6, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void releaseButton(int button) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					data.writeInt(button);
					mRemote.transact(7, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final Bundle getState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					mRemote.transact(10, data, reply, 0);
					reply.readException();
					Bundle bundle = null;
					// A 0 flag means the service returned null, so no bundle data follows.
					if (0 != reply.readInt())
						bundle = (Bundle) Bundle.CREATOR
								.createFromParcel(reply);
					return bundle;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void reset() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data
							.writeInterfaceToken("com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService");
					mRemote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
