package com.brisato.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;
import java.util.function.Function;

/**
 * The system API service bound through the action "com.brisato.action.apiservice": themes,
 * languages, time zone, VR version, device name. Codes 1 to 8 follow the declaration order below.
 */
public interface ServerApi extends IInterface {
    String DESCRIPTOR = "com.brisato.api.ServerApi";

    List<ThemeApiData> getTheme() throws RemoteException;

    ThemeApiData getCurrentTheme() throws RemoteException;

    String getCurrentTimezone() throws RemoteException;

    List<String> getLang() throws RemoteException;

    String getCurrentLang() throws RemoteException;

    String getVRVersion() throws RemoteException;

    String getDeviceName() throws RemoteException;

    void openWps() throws RemoteException;

    public abstract class Stub extends Binder implements ServerApi {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a same-process binder the Stub itself, any other a Proxy.
         */
        public static ServerApi asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ServerApi)) {
                return (ServerApi) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 8) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1: {
                    List<ThemeApiData> result = getTheme();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case 2: {
                    ThemeApiData result = getCurrentTheme();
                    reply.writeNoException();
                    reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 3:
                    return reply(reply, getCurrentTimezone());
                case 4: {
                    List<String> result = getLang();
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }
                case 5:
                    return reply(reply, getCurrentLang());
                case 6:
                    return reply(reply, getVRVersion());
                case 7:
                    return reply(reply, getDeviceName());
                default:
                    openWps();
                    reply.writeNoException();
                    return true;
            }
        }

        private static boolean reply(Parcel reply, String result) {
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }

        static final class Proxy implements ServerApi {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            /**
             * Sends the request synchronously and reads the reply, past its exception header,
             * with read (none for a call that returns nothing). Both Parcels are recycled.
             */
            private <T> T call(int code, Function<Parcel, T> read) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                    return read == null ? null : read.apply(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<ThemeApiData> getTheme() throws RemoteException {
                return call(1, reply -> reply.createTypedArrayList(ThemeApiData.CREATOR));
            }

            @Override
            public ThemeApiData getCurrentTheme() throws RemoteException {
                return call(2, reply -> reply.readTypedObject(ThemeApiData.CREATOR));
            }

            @Override
            public String getCurrentTimezone() throws RemoteException {
                return call(3, Parcel::readString);
            }

            @Override
            public List<String> getLang() throws RemoteException {
                return call(4, Parcel::createStringArrayList);
            }

            @Override
            public String getCurrentLang() throws RemoteException {
                return call(5, Parcel::readString);
            }

            @Override
            public String getVRVersion() throws RemoteException {
                return call(6, Parcel::readString);
            }

            @Override
            public String getDeviceName() throws RemoteException {
                return call(7, Parcel::readString);
            }

            @Override
            public void openWps() throws RemoteException {
                call(8, null);
            }
        }
    }
}
