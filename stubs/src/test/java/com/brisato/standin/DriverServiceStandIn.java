// Stand-in for an outside controller-driver app (the service that 006's ServiceUnitManager binds
// as IBluexService). It keeps the registered listener, the connected devices and key states and
// the motor calls; a run hands it to bindService and sends events through the listener.
package com.brisato.standin;

import android.os.Bundle;

import com.brisato.lib.BTDevice;
import com.brisato.lib.controller.AccEvent;
import com.brisato.lib.controller.BrisatoInputEvent;
import com.brisato.lib.controller.ControllerServiceState;
import com.brisato.lib.controller.GyroEvent;
import com.brisato.lib.controller.IBluexListener;
import com.brisato.lib.controller.IBluexService;
import com.brisato.lib.controller.StickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverServiceStandIn extends IBluexService.Stub {
    public IBluexListener listener;
    public final List<BTDevice> devices = new ArrayList<>();
    public final Map<String, Integer> keyStates = new HashMap<>();
    public final List<int[]> motorCalls = new ArrayList<>();
    public int version = 300;
    public boolean cursorMode;
    public int mouseSpeed;

    public void registerListener(IBluexListener l) { listener = l; }
    public void unregisterListener(IBluexListener l) { if (listener == l) listener = null; }
    public boolean connectController(BTDevice device) { return devices.add(device); }
    public boolean disconnectController(BTDevice device) { return devices.remove(device); }
    public BTDevice[] getDeviceList() { return devices.toArray(new BTDevice[0]); }
    public BTDevice getDeviceByPlayerOrder(int player) { return player > 0 && player <= devices.size() ? devices.get(player - 1) : null; }
    public void requestErrorReport(int err) { }
    public void setPlayerOrder(int player, int order) { }
    public void resetCurrentApp() { }
    public void configure(int mode) { }
    public int[] getDeviceKeyMap(int player) { return null; }
    public void updateDeviceInfo(BTDevice device) { }
    public void deleteDevice(String address) { }
    public ControllerServiceState getServiceState() { return null; }
    public void setBrisatoPlayer(boolean isBrisato) { }
    public void controllMotor(int device, int time, int speed) { motorCalls.add(new int[] {device, time, speed}); }
    public void setSystemCursorMode(boolean enable) { cursorMode = enable; }
    public int[] getKeyStateMap(int player) { return null; }
    public int getKeyState(int player, int key) { Integer s = keyStates.get(player + "#" + key); return s == null ? 0 : s; }
    public float getStickState(int player, int stick) { return 0; }
    public StickEvent getStickState2(int device) { return null; }
    public int getServiceVersion() { return version; }
    public boolean sendInputEvent(BrisatoInputEvent event) { return false; }
    public boolean enableGlobalControll(boolean enable, String packageName) { return false; }
    public void switchMod(int device, int index) { }
    public boolean startInputView(String title, String text, int flags, int inputType) { return false; }
    public void hideInputView() { }
    public int getKeyState2(int pos) { return 0; }
    public GyroEvent getGyroEvent(int pos) { return null; }
    public AccEvent getAccEvent(int pos) { return null; }
    public void setMouseSpeed(int value) { mouseSpeed = value; }
    public int getMouseSpeed() { return mouseSpeed; }
    public boolean isSupportInput() { return false; }
    public int getClassVersion() { return 0; }
    public boolean sendVirtualData(byte[] data) { return false; }
    public void startVirtualService(int value) { }
    public void stopVietualService(int value) { }
    public void connectVirutalService(String address, int type) { }
    public void disconnectVirtualService(int value) { }
    public boolean isInputViewShow() { return false; }
    public String getServiceToken() { return null; }
    public int openDeviceManagerUI(Bundle bundle) { return 0; }
    public boolean handleExternalInput(BrisatoInputEvent event, String pkgName, int device, int data) { return false; }
    public void setCursorState(String packageName, boolean show, int mode) { }
    public boolean controllMotor2(int device, int type, int delay, long duration) { return false; }
    public void setBrisatoIMEShow(boolean show) { }
    public void notifyBrisatoInput(String text, int flag) { }
    public byte[] getDeviceDescriptor(int value) { return null; }
    public boolean isSDKClient(String packageName) { return false; }
    public void sendCtrlCmd(Bundle bundle) { }
    public void updateSdkState(Bundle bundle) { }
    public Bundle[] getServiceState2(int flag, Bundle bundle) { return null; }
    public int isSupportExternalEvent() { return 0; }
    public boolean handleExternalInput2(Bundle event, Bundle extra) { return false; }
    public int hasDeviceConnected() { return devices.size(); }
    public int isSupportSdk(int value) { return 0; }
    public void startVoice(boolean enable) { }
    public void stopVoice() { }
    public boolean isVoicing() { return false; }
    public void setVoiceParam(int param, int value) { }
}
