// Stand-in for the outside system sleep app bound with the action "com.brisato.action.sleepservice"
// (com.brisato.api.SysSleepApi): answers the sleep time set in its field.
package com.brisato.standin;

import com.brisato.api.SysSleepApi;

public class SleepServiceStandIn extends SysSleepApi.Stub {
    public int sleepTime;

    @Override public int getSysSleepTime() { return sleepTime; }
}
