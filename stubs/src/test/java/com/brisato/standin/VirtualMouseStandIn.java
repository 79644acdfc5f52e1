// Stand-in for the outside virtual-mouse app (com.brisato.virtualmouse.aidl.VirtualMouseService,
// bound with the action "com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService"). Its Stub
// attaches no local interface, so calls reach it through the Proxy and onTransact. It keeps the
// enabled flag and the reset count.
package com.brisato.standin;

import android.os.Bundle;
import android.os.IBinder;

import com.brisato.virtualmouse.aidl.VirtualMouseService;

public class VirtualMouseStandIn extends VirtualMouseService.Stub {
    public boolean enabled;
    public int resets;

    @Override public boolean isConnected() { return true; }
    @Override public void start() { }
    @Override public void stop() { }
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
    @Override public void moveTo(int x, int y) { }
    @Override public void moveBy(int x, int y) { }
    @Override public void scroll(int amount) { }
    @Override public void pressButton(int button) { }
    @Override public void releaseButton(int button) { }
    @Override public void reset() { resets++; }
    @Override public Bundle getState() { return null; }
    @Override public IBinder asBinder() { return this; }
}
