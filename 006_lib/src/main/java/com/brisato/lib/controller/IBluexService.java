package com.brisato.lib.controller;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.brisato.lib.BTDevice;

/**
 * A controller driver service, bound by one of the actions in ServiceUnitManager. Written in the
 * form aidl gives: codes 1 to 60 follow the declaration order below; each argument travels as one
 * Parcel value (writeValue, in order) and so does the result. The driver apps' own descriptor and
 * codes are not known, so only drivers built on this interface can be bound.
 */
public interface IBluexService extends IInterface {
    void registerListener(IBluexListener listener) throws RemoteException;
    void unregisterListener(IBluexListener listener) throws RemoteException;
    boolean connectController(BTDevice device) throws RemoteException;
    boolean disconnectController(BTDevice device) throws RemoteException;
    BTDevice[] getDeviceList() throws RemoteException;
    BTDevice getDeviceByPlayerOrder(int player) throws RemoteException;
    void requestErrorReport(int err) throws RemoteException;
    void setPlayerOrder(int player, int order) throws RemoteException;
    void resetCurrentApp() throws RemoteException;
    void configure(int mode) throws RemoteException;
    int[] getDeviceKeyMap(int player) throws RemoteException;
    void updateDeviceInfo(BTDevice device) throws RemoteException;
    void deleteDevice(String address) throws RemoteException;
    ControllerServiceState getServiceState() throws RemoteException;
    void setBrisatoPlayer(boolean isBrisato) throws RemoteException;
    void controllMotor(int device, int time, int speed) throws RemoteException;
    void setSystemCursorMode(boolean enable) throws RemoteException;
    int[] getKeyStateMap(int player) throws RemoteException;
    int getKeyState(int player, int key) throws RemoteException;
    float getStickState(int player, int stick) throws RemoteException;
    StickEvent getStickState2(int device) throws RemoteException;
    int getServiceVersion() throws RemoteException;
    boolean sendInputEvent(BrisatoInputEvent event) throws RemoteException;
    boolean enableGlobalControll(boolean enable, String packageName) throws RemoteException;
    void switchMod(int device, int index) throws RemoteException;
    boolean startInputView(String title, String text, int flags, int inputType)
            throws RemoteException;
    void hideInputView() throws RemoteException;
    int getKeyState2(int pos) throws RemoteException;
    GyroEvent getGyroEvent(int pos) throws RemoteException;
    AccEvent getAccEvent(int pos) throws RemoteException;
    void setMouseSpeed(int speed) throws RemoteException;
    int getMouseSpeed() throws RemoteException;
    boolean isSupportInput() throws RemoteException;
    int getClassVersion() throws RemoteException;
    boolean sendVirtualData(byte[] data) throws RemoteException;
    void startVirtualService(int type) throws RemoteException;
    void stopVietualService(int type) throws RemoteException;
    void connectVirutalService(String address, int type) throws RemoteException;
    void disconnectVirtualService(int type) throws RemoteException;
    boolean isInputViewShow() throws RemoteException;
    String getServiceToken() throws RemoteException;
    int openDeviceManagerUI(Bundle bundle) throws RemoteException;
    boolean handleExternalInput(BrisatoInputEvent event, String pkgName, int device, int data)
            throws RemoteException;
    void setCursorState(String packageName, boolean show, int mode) throws RemoteException;
    boolean controllMotor2(int device, int type, int delay, long duration) throws RemoteException;
    void setBrisatoIMEShow(boolean show) throws RemoteException;
    void notifyBrisatoInput(String text, int flag) throws RemoteException;
    byte[] getDeviceDescriptor(int device) throws RemoteException;
    boolean isSDKClient(String packageName) throws RemoteException;
    void sendCtrlCmd(Bundle bundle) throws RemoteException;
    void updateSdkState(Bundle bundle) throws RemoteException;
    Bundle[] getServiceState2(int flag, Bundle bundle) throws RemoteException;
    int isSupportExternalEvent() throws RemoteException;
    boolean handleExternalInput2(Bundle event, Bundle extra) throws RemoteException;
    int hasDeviceConnected() throws RemoteException;
    int isSupportSdk(int version) throws RemoteException;
    void startVoice(boolean continuous) throws RemoteException;
    void stopVoice() throws RemoteException;
    boolean isVoicing() throws RemoteException;
    void setVoiceParam(int param, int value) throws RemoteException;

    abstract class Stub extends Binder implements IBluexService {
        static final String DESCRIPTOR = "com.brisato.lib.controller.IBluexService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself is returned; any other
         * binder gets a new Proxy.
         */
        public static IBluexService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluexService) {
                return (IBluexService) iin;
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
            if (code < 1 || code > 60) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Object[] a = BinderCalls.readArgs(data);
            Object r = null;
            switch (code) {
                case 1: registerListener(IBluexListener.Stub.asInterface((IBinder) a[0])); break;
                case 2: unregisterListener(IBluexListener.Stub.asInterface((IBinder) a[0])); break;
                case 3: r = connectController((BTDevice) a[0]); break;
                case 4: r = disconnectController((BTDevice) a[0]); break;
                case 5: r = getDeviceList(); break;
                case 6: r = getDeviceByPlayerOrder((int) a[0]); break;
                case 7: requestErrorReport((int) a[0]); break;
                case 8: setPlayerOrder((int) a[0], (int) a[1]); break;
                case 9: resetCurrentApp(); break;
                case 10: configure((int) a[0]); break;
                case 11: r = getDeviceKeyMap((int) a[0]); break;
                case 12: updateDeviceInfo((BTDevice) a[0]); break;
                case 13: deleteDevice((String) a[0]); break;
                case 14: r = getServiceState(); break;
                case 15: setBrisatoPlayer((boolean) a[0]); break;
                case 16: controllMotor((int) a[0], (int) a[1], (int) a[2]); break;
                case 17: setSystemCursorMode((boolean) a[0]); break;
                case 18: r = getKeyStateMap((int) a[0]); break;
                case 19: r = getKeyState((int) a[0], (int) a[1]); break;
                case 20: r = getStickState((int) a[0], (int) a[1]); break;
                case 21: r = getStickState2((int) a[0]); break;
                case 22: r = getServiceVersion(); break;
                case 23: r = sendInputEvent((BrisatoInputEvent) a[0]); break;
                case 24: r = enableGlobalControll((boolean) a[0], (String) a[1]); break;
                case 25: switchMod((int) a[0], (int) a[1]); break;
                case 26:
                    r = startInputView((String) a[0], (String) a[1], (int) a[2], (int) a[3]);
                    break;
                case 27: hideInputView(); break;
                case 28: r = getKeyState2((int) a[0]); break;
                case 29: r = getGyroEvent((int) a[0]); break;
                case 30: r = getAccEvent((int) a[0]); break;
                case 31: setMouseSpeed((int) a[0]); break;
                case 32: r = getMouseSpeed(); break;
                case 33: r = isSupportInput(); break;
                case 34: r = getClassVersion(); break;
                case 35: r = sendVirtualData((byte[]) a[0]); break;
                case 36: startVirtualService((int) a[0]); break;
                case 37: stopVietualService((int) a[0]); break;
                case 38: connectVirutalService((String) a[0], (int) a[1]); break;
                case 39: disconnectVirtualService((int) a[0]); break;
                case 40: r = isInputViewShow(); break;
                case 41: r = getServiceToken(); break;
                case 42: r = openDeviceManagerUI((Bundle) a[0]); break;
                case 43:
                    r = handleExternalInput((BrisatoInputEvent) a[0], (String) a[1], (int) a[2], (int) a[3]);
                    break;
                case 44: setCursorState((String) a[0], (boolean) a[1], (int) a[2]); break;
                case 45: r = controllMotor2((int) a[0], (int) a[1], (int) a[2], (long) a[3]); break;
                case 46: setBrisatoIMEShow((boolean) a[0]); break;
                case 47: notifyBrisatoInput((String) a[0], (int) a[1]); break;
                case 48: r = getDeviceDescriptor((int) a[0]); break;
                case 49: r = isSDKClient((String) a[0]); break;
                case 50: sendCtrlCmd((Bundle) a[0]); break;
                case 51: updateSdkState((Bundle) a[0]); break;
                case 52: r = getServiceState2((int) a[0], (Bundle) a[1]); break;
                case 53: r = isSupportExternalEvent(); break;
                case 54: r = handleExternalInput2((Bundle) a[0], (Bundle) a[1]); break;
                case 55: r = hasDeviceConnected(); break;
                case 56: r = isSupportSdk((int) a[0]); break;
                case 57: startVoice((boolean) a[0]); break;
                case 58: stopVoice(); break;
                case 59: r = isVoicing(); break;
                case 60: setVoiceParam((int) a[0], (int) a[1]); break;
            }
            reply.writeNoException();
            reply.writeValue(r);
            return true;
        }

        static final class Proxy implements IBluexService {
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
            public void registerListener(IBluexListener listener) throws RemoteException {
                call(1, listener);
            }

            @Override
            public void unregisterListener(IBluexListener listener) throws RemoteException {
                call(2, listener);
            }

            @Override
            public boolean connectController(BTDevice device) throws RemoteException {
                return (boolean) call(3, device);
            }

            @Override
            public boolean disconnectController(BTDevice device) throws RemoteException {
                return (boolean) call(4, device);
            }

            @Override
            public BTDevice[] getDeviceList() throws RemoteException {
                return BinderCalls.array(BTDevice[].class, call(5));
            }

            @Override
            public BTDevice getDeviceByPlayerOrder(int player) throws RemoteException {
                return (BTDevice) call(6, player);
            }

            @Override
            public void requestErrorReport(int err) throws RemoteException { call(7, err); }

            @Override
            public void setPlayerOrder(int player, int order) throws RemoteException {
                call(8, player, order);
            }

            @Override
            public void resetCurrentApp() throws RemoteException { call(9); }

            @Override
            public void configure(int mode) throws RemoteException { call(10, mode); }

            @Override
            public int[] getDeviceKeyMap(int player) throws RemoteException {
                return (int[]) call(11, player);
            }

            @Override
            public void updateDeviceInfo(BTDevice device) throws RemoteException {
                call(12, device);
            }

            @Override
            public void deleteDevice(String address) throws RemoteException { call(13, address); }

            @Override
            public ControllerServiceState getServiceState() throws RemoteException {
                return (ControllerServiceState) call(14);
            }

            @Override
            public void setBrisatoPlayer(boolean isBrisato) throws RemoteException {
                call(15, isBrisato);
            }

            @Override
            public void controllMotor(int device, int time, int speed) throws RemoteException {
                call(16, device, time, speed);
            }

            @Override
            public void setSystemCursorMode(boolean enable) throws RemoteException {
                call(17, enable);
            }

            @Override
            public int[] getKeyStateMap(int player) throws RemoteException {
                return (int[]) call(18, player);
            }

            @Override
            public int getKeyState(int player, int key) throws RemoteException {
                return (int) call(19, player, key);
            }

            @Override
            public float getStickState(int player, int stick) throws RemoteException {
                return (float) call(20, player, stick);
            }

            @Override
            public StickEvent getStickState2(int device) throws RemoteException {
                return (StickEvent) call(21, device);
            }

            @Override
            public int getServiceVersion() throws RemoteException { return (int) call(22); }

            @Override
            public boolean sendInputEvent(BrisatoInputEvent event) throws RemoteException {
                return (boolean) call(23, event);
            }

            @Override
            public boolean enableGlobalControll(boolean enable, String packageName) throws RemoteException {
                return (boolean) call(24, enable, packageName);
            }

            @Override
            public void switchMod(int device, int index) throws RemoteException {
                call(25, device, index);
            }

            @Override
            public boolean startInputView(String title, String text, int flags, int inputType) throws RemoteException {
                return (boolean) call(26, title, text, flags, inputType);
            }

            @Override
            public void hideInputView() throws RemoteException { call(27); }

            @Override
            public int getKeyState2(int pos) throws RemoteException { return (int) call(28, pos); }

            @Override
            public GyroEvent getGyroEvent(int pos) throws RemoteException {
                return (GyroEvent) call(29, pos);
            }

            @Override
            public AccEvent getAccEvent(int pos) throws RemoteException {
                return (AccEvent) call(30, pos);
            }

            @Override
            public void setMouseSpeed(int speed) throws RemoteException { call(31, speed); }

            @Override
            public int getMouseSpeed() throws RemoteException { return (int) call(32); }

            @Override
            public boolean isSupportInput() throws RemoteException { return (boolean) call(33); }

            @Override
            public int getClassVersion() throws RemoteException { return (int) call(34); }

            @Override
            public boolean sendVirtualData(byte[] data) throws RemoteException {
                return (boolean) call(35, data);
            }

            @Override
            public void startVirtualService(int type) throws RemoteException { call(36, type); }

            @Override
            public void stopVietualService(int type) throws RemoteException { call(37, type); }

            @Override
            public void connectVirutalService(String address, int type) throws RemoteException {
                call(38, address, type);
            }

            @Override
            public void disconnectVirtualService(int type) throws RemoteException {
                call(39, type);
            }

            @Override
            public boolean isInputViewShow() throws RemoteException { return (boolean) call(40); }

            @Override
            public String getServiceToken() throws RemoteException { return (String) call(41); }

            @Override
            public int openDeviceManagerUI(Bundle bundle) throws RemoteException {
                return (int) call(42, bundle);
            }

            @Override
            public boolean handleExternalInput(BrisatoInputEvent event, String pkgName, int device, int data) throws RemoteException {
                return (boolean) call(43, event, pkgName, device, data);
            }

            @Override
            public void setCursorState(String packageName, boolean show, int mode) throws RemoteException {
                call(44, packageName, show, mode);
            }

            @Override
            public boolean controllMotor2(int device, int type, int delay, long duration) throws RemoteException {
                return (boolean) call(45, device, type, delay, duration);
            }

            @Override
            public void setBrisatoIMEShow(boolean show) throws RemoteException { call(46, show); }

            @Override
            public void notifyBrisatoInput(String text, int flag) throws RemoteException {
                call(47, text, flag);
            }

            @Override
            public byte[] getDeviceDescriptor(int device) throws RemoteException {
                return (byte[]) call(48, device);
            }

            @Override
            public boolean isSDKClient(String packageName) throws RemoteException {
                return (boolean) call(49, packageName);
            }

            @Override
            public void sendCtrlCmd(Bundle bundle) throws RemoteException { call(50, bundle); }

            @Override
            public void updateSdkState(Bundle bundle) throws RemoteException { call(51, bundle); }

            @Override
            public Bundle[] getServiceState2(int flag, Bundle bundle) throws RemoteException {
                return BinderCalls.array(Bundle[].class, call(52, flag, bundle));
            }

            @Override
            public int isSupportExternalEvent() throws RemoteException { return (int) call(53); }

            @Override
            public boolean handleExternalInput2(Bundle event, Bundle extra) throws RemoteException {
                return (boolean) call(54, event, extra);
            }

            @Override
            public int hasDeviceConnected() throws RemoteException { return (int) call(55); }

            @Override
            public int isSupportSdk(int version) throws RemoteException {
                return (int) call(56, version);
            }

            @Override
            public void startVoice(boolean continuous) throws RemoteException {
                call(57, continuous);
            }

            @Override
            public void stopVoice() throws RemoteException { call(58); }

            @Override
            public boolean isVoicing() throws RemoteException { return (boolean) call(59); }

            @Override
            public void setVoiceParam(int param, int value) throws RemoteException {
                call(60, param, value);
            }
        }
    }
}
