// Stand-in for the outside system API app bound with the action "com.brisato.action.apiservice"
// (com.brisato.api.ServerApi): answers themes, languages, time zone, VR version and device name
// from its fields and counts openWps calls.
package com.brisato.standin;

import com.brisato.api.ServerApi;
import com.brisato.api.ThemeApiData;

import java.util.ArrayList;
import java.util.List;

public class ApiServiceStandIn extends ServerApi.Stub {
    public final List<ThemeApiData> themes = new ArrayList<>();
    public ThemeApiData currentTheme;
    public final List<String> languages = new ArrayList<>();
    public String language;
    public String timezone;
    public String vrVersion;
    public String deviceName;
    public int wpsOpened;

    @Override public List<ThemeApiData> getTheme() { return themes; }
    @Override public ThemeApiData getCurrentTheme() { return currentTheme; }
    @Override public String getCurrentTimezone() { return timezone; }
    @Override public List<String> getLang() { return languages; }
    @Override public String getCurrentLang() { return language; }
    @Override public String getVRVersion() { return vrVersion; }
    @Override public String getDeviceName() { return deviceName; }
    @Override public void openWps() { wpsOpened++; }
}
