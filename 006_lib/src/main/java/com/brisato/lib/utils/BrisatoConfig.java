package com.brisato.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Settings of the controller SDK. The defaults below hold until loadingConfiguration reads the
 * app's manifest meta-data: BRISATO_CHANNEL, BRISATO_CODE, BRISATO_DEBUG, BRISATO_TEST_SERVER,
 * BRISATO_OVERSEA, BRISATO_TV, BRISATO_DRIVER and BRISATO_SELECT_FORCE_EXIT.
 */
public final class BrisatoConfig {
    private static BrisatoConfig instance;

    public boolean DEBUG = false;
    /** use the test servers */
    public boolean TEST_SERVER = false;
    /** use the overseas servers */
    public boolean OVERSEA = false;
    public boolean IS_TV = false;
    /** this app is a controller driver */
    public boolean IS_DRIVER = false;
    /** select forces the game to exit */
    public boolean SELECT_FORCE_EXIT = false;
    /** version id of the SDK build sent to the push server */
    public int BRISATO_CODE = 1;
    public String CHANNEL_CODE = "N0000";
    /** period of the push check, in ms */
    public long INTERVAL_TIME = 10 * 60 * 1000L;
    /** least time between two checks of all packages, in ms */
    public long FORCE_CHECK_TIME = 60 * 60 * 1000L;
    /** least time between two update tips of one type, in ms */
    public long UPDATE_TIP_TIME = 24 * 60 * 60 * 1000L;

    public static synchronized BrisatoConfig getInstance() {
        if (instance == null) {
            instance = new BrisatoConfig();
        }
        return instance;
    }

    /**
     * Keys missing from the meta-data keep their current value.
     */
    public void loadingConfiguration(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (meta == null) {
            return;
        }
        if (meta.get("BRISATO_CHANNEL") != null) {
            CHANNEL_CODE = String.valueOf(meta.get("BRISATO_CHANNEL"));
        }
        try {
            if (meta.get("BRISATO_CODE") != null) {
                BRISATO_CODE = Integer.parseInt(String.valueOf(meta.get("BRISATO_CODE")));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        DEBUG = meta.getBoolean("BRISATO_DEBUG", DEBUG);
        TEST_SERVER = meta.getBoolean("BRISATO_TEST_SERVER", TEST_SERVER);
        OVERSEA = meta.getBoolean("BRISATO_OVERSEA", OVERSEA);
        IS_TV = meta.getBoolean("BRISATO_TV", IS_TV);
        IS_DRIVER = meta.getBoolean("BRISATO_DRIVER", IS_DRIVER);
        SELECT_FORCE_EXIT = meta.getBoolean("BRISATO_SELECT_FORCE_EXIT", SELECT_FORCE_EXIT);
    }
}
