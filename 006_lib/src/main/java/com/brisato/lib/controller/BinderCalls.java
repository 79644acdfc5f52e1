package com.brisato.lib.controller;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Parcel side of IBluexService and IBluexListener, and of the command channel in
 * com.brisato.lib.utils: each argument is one Parcel value, an interface travels as its binder, and
 * the reply carries the result as one value.
 */
public final class BinderCalls {
    private static final ClassLoader LOADER = BinderCalls.class.getClassLoader();

    /**
     * Sends one call and reads its result; both Parcels are recycled.
     */
    public static Object transact(IBinder binder, String descriptor, int code, Object... args)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            for (Object arg : args) {
                data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readValue(LOADER);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The arguments of a call, after its interface token.
     */
    public static Object[] readArgs(Parcel data) {
        List<Object> args = new ArrayList<Object>();
        while (data.dataAvail() > 0) {
            args.add(data.readValue(LOADER));
        }
        return args.toArray();
    }

    /**
     * A Parcelable array comes back as Parcelable[]; this copies it into its own type.
     */
    public static <T> T array(Class<T> type, Object value) {
        if (value == null) {
            return null;
        }
        Object[] items = (Object[]) value;
        return (T) Arrays.copyOf(items, items.length, (Class) type);
    }
}
