package com.brisato.lib.controller;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.brisato.lib.BTDevice;

/**
 * Callbacks a driver service makes to a registered SDK client: input events, device and
 * Bluetooth state, cursor and input-view state, and queries of the client's state. Codes 1 to 34
 * follow the declaration order below and travel like those of IBluexService.
 */
public interface IBluexListener extends IInterface {
    void onKeyEvent(ControllerKeyEvent[] events) throws RemoteException;
    void onStickEvent(StickEvent[] events) throws RemoteException;
    void onControllerStateChange(int playerOrder, int state, BTDevice device)
            throws RemoteException;
    void onBluetoothStateChange(int state) throws RemoteException;
    void onErrorReportReady(int code, String report) throws RemoteException;
    void onError(String error) throws RemoteException;
    int isEnable() throws RemoteException;
    int isIME() throws RemoteException;
    String getPackageName() throws RemoteException;
    void onAccEvent(AccEvent[] events) throws RemoteException;
    void onGyroEvent(GyroEvent[] events) throws RemoteException;
    void onKeyStateUpdate(int index, int[] states) throws RemoteException;
    void onInputViewResult(String text, int flag) throws RemoteException;
    void onVirtualServiceState(int state) throws RemoteException;
    void onExternalDeviceUpdate(BTDevice[] devices) throws RemoteException;
    void setCursorModeForce(boolean enable) throws RemoteException;
    String getToken() throws RemoteException;
    boolean isCursorReady() throws RemoteException;
    boolean isEnableLR2() throws RemoteException;
    void onCursorSpeedChanged(int sensitivity, int interval) throws RemoteException;
    int[] getCurrentCursorState() throws RemoteException;
    boolean isCursorShow() throws RemoteException;
    int getEnterKeyCode() throws RemoteException;
    void onMotionSenseDataChanged(Bundle bundle) throws RemoteException;
    Bundle getState() throws RemoteException;
    void onRevCtrlCmd(Bundle bundle) throws RemoteException;
    void onTouchEvent(Bundle bundle) throws RemoteException;
    void onMouseEvent(Bundle bundle) throws RemoteException;
    Bundle[] getBundleData(Bundle bundle) throws RemoteException;
    void onSpecicalEvent(Bundle bundle) throws RemoteException;
    void onPoseEvent(Bundle bundle) throws RemoteException;
    void onVoiceResult(Bundle bundle) throws RemoteException;
    void onBodyEvent(Bundle bundle) throws RemoteException;
    void onSkeletonHand(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IBluexListener {
        static final String DESCRIPTOR = "com.brisato.lib.controller.IBluexListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself is returned; any other
         * binder gets a new Proxy.
         */
        public static IBluexListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluexListener) {
                return (IBluexListener) iin;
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
            if (code < 1 || code > 34) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Object[] a = BinderCalls.readArgs(data);
            Object r = null;
            switch (code) {
                case 1: onKeyEvent(BinderCalls.array(ControllerKeyEvent[].class, a[0])); break;
                case 2: onStickEvent(BinderCalls.array(StickEvent[].class, a[0])); break;
                case 3: onControllerStateChange((int) a[0], (int) a[1], (BTDevice) a[2]); break;
                case 4: onBluetoothStateChange((int) a[0]); break;
                case 5: onErrorReportReady((int) a[0], (String) a[1]); break;
                case 6: onError((String) a[0]); break;
                case 7: r = isEnable(); break;
                case 8: r = isIME(); break;
                case 9: r = getPackageName(); break;
                case 10: onAccEvent(BinderCalls.array(AccEvent[].class, a[0])); break;
                case 11: onGyroEvent(BinderCalls.array(GyroEvent[].class, a[0])); break;
                case 12: onKeyStateUpdate((int) a[0], (int[]) a[1]); break;
                case 13: onInputViewResult((String) a[0], (int) a[1]); break;
                case 14: onVirtualServiceState((int) a[0]); break;
                case 15: onExternalDeviceUpdate(BinderCalls.array(BTDevice[].class, a[0])); break;
                case 16: setCursorModeForce((boolean) a[0]); break;
                case 17: r = getToken(); break;
                case 18: r = isCursorReady(); break;
                case 19: r = isEnableLR2(); break;
                case 20: onCursorSpeedChanged((int) a[0], (int) a[1]); break;
                case 21: r = getCurrentCursorState(); break;
                case 22: r = isCursorShow(); break;
                case 23: r = getEnterKeyCode(); break;
                case 24: onMotionSenseDataChanged((Bundle) a[0]); break;
                case 25: r = getState(); break;
                case 26: onRevCtrlCmd((Bundle) a[0]); break;
                case 27: onTouchEvent((Bundle) a[0]); break;
                case 28: onMouseEvent((Bundle) a[0]); break;
                case 29: r = getBundleData((Bundle) a[0]); break;
                case 30: onSpecicalEvent((Bundle) a[0]); break;
                case 31: onPoseEvent((Bundle) a[0]); break;
                case 32: onVoiceResult((Bundle) a[0]); break;
                case 33: onBodyEvent((Bundle) a[0]); break;
                case 34: onSkeletonHand((Bundle) a[0]); break;
            }
            reply.writeNoException();
            reply.writeValue(r);
            return true;
        }

        static final class Proxy implements IBluexListener {
            private final IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            private Object call(int code, Object... args) throws RemoteException {
                return BinderCalls.transact(binder, DESCRIPTOR, code, args);
            }

            @Override
            public void onKeyEvent(ControllerKeyEvent[] events) throws RemoteException {
                call(1, (Object) events);
            }

            @Override
            public void onStickEvent(StickEvent[] events) throws RemoteException {
                call(2, (Object) events);
            }

            @Override
            public void onControllerStateChange(int playerOrder, int state, BTDevice device) throws RemoteException {
                call(3, playerOrder, state, device);
            }

            @Override
            public void onBluetoothStateChange(int state) throws RemoteException { call(4, state); }

            @Override
            public void onErrorReportReady(int code, String report) throws RemoteException {
                call(5, code, report);
            }

            @Override
            public void onError(String error) throws RemoteException { call(6, error); }

            @Override
            public int isEnable() throws RemoteException { return (int) call(7); }

            @Override
            public int isIME() throws RemoteException { return (int) call(8); }

            @Override
            public String getPackageName() throws RemoteException { return (String) call(9); }

            @Override
            public void onAccEvent(AccEvent[] events) throws RemoteException {
                call(10, (Object) events);
            }

            @Override
            public void onGyroEvent(GyroEvent[] events) throws RemoteException {
                call(11, (Object) events);
            }

            @Override
            public void onKeyStateUpdate(int index, int[] states) throws RemoteException {
                call(12, index, states);
            }

            @Override
            public void onInputViewResult(String text, int flag) throws RemoteException {
                call(13, text, flag);
            }

            @Override
            public void onVirtualServiceState(int state) throws RemoteException { call(14, state); }

            @Override
            public void onExternalDeviceUpdate(BTDevice[] devices) throws RemoteException {
                call(15, (Object) devices);
            }

            @Override
            public void setCursorModeForce(boolean enable) throws RemoteException {
                call(16, enable);
            }

            @Override
            public String getToken() throws RemoteException { return (String) call(17); }

            @Override
            public boolean isCursorReady() throws RemoteException { return (boolean) call(18); }

            @Override
            public boolean isEnableLR2() throws RemoteException { return (boolean) call(19); }

            @Override
            public void onCursorSpeedChanged(int sensitivity, int interval) throws RemoteException {
                call(20, sensitivity, interval);
            }

            @Override
            public int[] getCurrentCursorState() throws RemoteException { return (int[]) call(21); }

            @Override
            public boolean isCursorShow() throws RemoteException { return (boolean) call(22); }

            @Override
            public int getEnterKeyCode() throws RemoteException { return (int) call(23); }

            @Override
            public void onMotionSenseDataChanged(Bundle bundle) throws RemoteException {
                call(24, bundle);
            }

            @Override
            public Bundle getState() throws RemoteException { return (Bundle) call(25); }

            @Override
            public void onRevCtrlCmd(Bundle bundle) throws RemoteException { call(26, bundle); }

            @Override
            public void onTouchEvent(Bundle bundle) throws RemoteException { call(27, bundle); }

            @Override
            public void onMouseEvent(Bundle bundle) throws RemoteException { call(28, bundle); }

            @Override
            public Bundle[] getBundleData(Bundle bundle) throws RemoteException {
                return BinderCalls.array(Bundle[].class, call(29, bundle));
            }

            @Override
            public void onSpecicalEvent(Bundle bundle) throws RemoteException { call(30, bundle); }

            @Override
            public void onPoseEvent(Bundle bundle) throws RemoteException { call(31, bundle); }

            @Override
            public void onVoiceResult(Bundle bundle) throws RemoteException { call(32, bundle); }

            @Override
            public void onBodyEvent(Bundle bundle) throws RemoteException { call(33, bundle); }

            @Override
            public void onSkeletonHand(Bundle bundle) throws RemoteException { call(34, bundle); }
        }
    }
}
