/*
 * Switches the bound controller service into a directional-pad mode by installing a key
 * translation table, and later restores the earlier table and SDK mode. startDpadMode saves the
 * current key array and SDK mode, then publishes a fresh copy of dpadMap into
 * service.keyMapping.keyMap. addKeyPair and removeKeyPair edit dpadMap and republish it through
 * setDpadMap, and stopDpadMode puts the saved array back. isDpadMode reads service.sdkMode, which
 * startDpadMode sets to 2.
 */
package com.brisato.lib.controller;

import android.view.KeyEvent;

import com.brisato.lib.utils.BrisatoConfig;

import java.util.Arrays;

final class DpadServiceImpl implements DpadService {
    /** 绑定的控制器服务 */
    private ControllerServiceImpl service;

    /** 进入dpad模式前的按键映射备份 */
    private int[] savedMap = null;

    /** 当前的映射字典表, 词条设为0表示废弃 */
    private int[] dpadMap = new int[256];

    /** 进入dpad模式前的SDK模式 */
    private int lastSdkMode = -1;

    public DpadServiceImpl(ControllerServiceImpl service) {
        this.service = service;
    }

    @Override
    public final void startDpadMode(int opt) {
        // With a null service, starting and stopping return at once and no state is touched.
        if (service == null) return;

        // The mode is captured only while no key-map backup exists, so a second startDpadMode
        // keeps the mode from before the first call rather than the dpad mode.
        if (savedMap == null) lastSdkMode = service.sdkMode;

        service.setSDKMode(2);

        // Clearing first drops any pairs added with addKeyPair; every slot not set below stays 0,
        // which marks the entry as unused.
        Arrays.fill(dpadMap, 0);

        // 上下左右的键值（实体二轴方向键）
        dpadMap[20] = KeyEvent.KEYCODE_DPAD_DOWN;
        dpadMap[19] = KeyEvent.KEYCODE_DPAD_UP;
        dpadMap[21] = KeyEvent.KEYCODE_DPAD_LEFT;
        dpadMap[22] = KeyEvent.KEYCODE_DPAD_RIGHT;
        dpadMap[99] = KeyEvent.KEYCODE_DPAD_CENTER;

        // 设定菜单键
        if (BrisatoConfig.getInstance().IS_TV) {
            dpadMap[108] = KeyEvent.KEYCODE_MENU;
        } else {
            dpadMap[108] = KeyEvent.KEYCODE_ENTER;
        }
        // 返回键
        dpadMap[97] = KeyEvent.KEYCODE_BACK;
        dpadMap[109] = KeyEvent.KEYCODE_BACK;
        dpadMap[98] = KeyEvent.KEYCODE_ENTER;
        // Home键
        dpadMap[3] = KeyEvent.KEYCODE_HOME;

        // 暂存原有的按键映射
        if (service != null && service.keyMapping != null) {
            // The old array object itself becomes the backup and a new array is installed, so
            // writes to the dpad table never reach the saved one.
            if (savedMap == null) savedMap = service.keyMapping.keyMap;
            service.keyMapping.keyMap = new int[256];
            System.arraycopy(dpadMap, 0, service.keyMapping.keyMap, 0, dpadMap.length);
        }
    }

    @Override
    public final void stopDpadMode() {
        if (service == null) return;

        // Without a backup there is nothing to restore, so the SDK mode is also left unchanged.
        if (service != null && service.keyMapping != null && savedMap != null) {
            // 恢复上次的模式
            if (lastSdkMode > 0) {
                GlobalLog.v("resume last SDK MODE: " + lastSdkMode);
                service.setSDKMode(lastSdkMode);
            }

            service.keyMapping.keyMap = new int[256];
            System.arraycopy(savedMap, 0, service.keyMapping.keyMap, 0, savedMap.length);
            // Clearing the backup lets the next startDpadMode capture fresh state.
            savedMap = null;
        }

    }

    @Override
    public final void setDpadMap(int[] obj) {
        // A non-null array replaces dpadMap by reference, so later addKeyPair calls write into the
        // caller's array; null leaves dpadMap as is but clears the service key map.
        if (obj != null) this.dpadMap = obj;

        if (service != null && service.keyMapping != null) {
            if (obj != null) {
                service.keyMapping.keyMap = new int[256];
                // The service gets its own 256-slot copy instead of sharing the dpadMap array.
                System.arraycopy(obj, 0, service.keyMapping.keyMap, 0, obj.length);
            } else {
                service.keyMapping.keyMap = null;
            }
        }
    }

    @Override
    public final void addKeyPair(int brisatoButton, int androidButton) {

        // Indices outside 0..255 are ignored; for example, addKeyPair(300, x) changes nothing and
        // republishes nothing.
        if (brisatoButton >= 0 && brisatoButton < 256) {
            dpadMap[brisatoButton] = androidButton;

            setDpadMap(dpadMap);
        }
    }

    @Override
    public final void removeKeyPair(int brisatoKey) {
        if (brisatoKey >= 0 && brisatoKey < 256) {
            dpadMap[brisatoKey] = 0;

            setDpadMap(dpadMap);
        }
    }

    @Override
    public final boolean isDpadMode() {
        if (service != null && service.sdkMode == 2) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isRevOtherKey() {
        return false;
    }

    public static KeyEvent emptyKeyEvent() {
        return null;
    }

}
