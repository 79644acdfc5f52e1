package com.brisato.lib.controller;

import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

/**
 * One installed driver service found under one action, and its binding: state 2 while binding,
 * 1 connected, 0 failed or lost. roleType says which role the unit has in ServiceUnitManager
 * (1 primary, 2 input, 3 external input, 0 none); roleName is the action it answered.
 */
final class ServiceUnit {
    String packageName;
    ResolveInfo resolveInfo;
    ServiceConnection connection;
    int state;
    IBluexService binder;
    IBluexListener listener;
    boolean isBrisato;
    boolean supportsSdk;
    int roleType;
    String roleName;
    /** ranks units in UnitComparator; a ResolveInfo carries no version, so it stays 0 */
    int versionCode;
    ControllerServiceState controllerState;

    ServiceUnit(String action, ResolveInfo info) {
        this.roleName = action;
        this.resolveInfo = info;
        this.packageName = info.serviceInfo.packageName;
    }

    @Override
    public String toString() {
        return "ServiceUnit [" + packageName + ", " + roleName + ", state=" + state + ", role="
                + roleType + "]";
    }
}
