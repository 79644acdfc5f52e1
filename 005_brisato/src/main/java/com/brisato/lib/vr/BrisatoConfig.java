/*
 * Parses a line-based key=value text into a string map and keeps the most recently built object in
 * a static field. Integer lookups and the per-eye rotation getters read from that map. clear()
 * empties the map of the held object and drops the static reference.
 */
package com.brisato.lib.vr;

import android.text.TextUtils;

import java.util.HashMap;

public final class BrisatoConfig {
    /**
     * Does nothing when no object has been built yet; otherwise later lookups must go through a
     * newly built object.
     */
    public static void clear() {
        if (instance != null) {
            instance.entries.clear();
            instance = null;
        }
    }

    private BrisatoConfig() {
    }

    /**
     * 单例对象，用于简单的保存 <code>BrisatoSDKConfig</code> 对象。
     */
    private static BrisatoConfig instance = null;

    private HashMap<String, String> entries = new HashMap<String, String>();

    /**
     * 初始化简单的配置文件对象。
     *
     * @param config 包含配置数据的字符串
     */
    public BrisatoConfig(String config) {
        // Null or empty input leaves the map empty and does not set instance.
        if (TextUtils.isEmpty(config)) {
            BrisatoVR.logDebug("Empty BrisatoSDKConfig Data...");
            return;
        }
        final int configLen = config.length();
        final StringBuffer lines = new StringBuffer();
        for (int i = 0; i < configLen; i++) {
            final char configChar = config.charAt(i);
            // Characters above 127 and carriage returns are skipped, so CRLF text parses like LF
            // text and non-ASCII characters vanish from keys and values.
            if ((configChar > (char) 127) || (configChar == '\r')) {
                continue;
            }
            // A line is parsed only when its '\n' arrives, so text after the last newline is never
            // stored.
            if (configChar != '\n') {
                lines.append(config.charAt(i));
            } else {
                final String line = lines.toString();
                if (line.length() != 0) {
                    if (line.charAt(0) != '#') {
                        final int sign = line.indexOf('=');
                        // Lines with no '=' or starting with '=' are skipped; the value keeps
                        // everything after the first '=', so "a = b=c" gives key "a" and value
                        // "b=c". A repeated key keeps its last value.
                        if (sign > 0) {
                            final String key = line.substring(0, sign).trim();
                            final String value = line.substring(sign + 1).trim();
                            BrisatoVR.logDebug("Content is [" + key + "]=[" + value + "]");
                            entries.put(key, value);
                        }
                    }
                    int delSize = lines.length();
                    lines.delete(0, delSize);
                }
            }
        }
        instance = this;
    }

    /**
     * 从配置文件中，取出给定 <code>key</code> 的 int 类型配置数值。
     *
     * @param key          取值关键字
     * @param defaultValue 未使用
     * @return key 的实际值，否则返回 0
     */
    public final int getInt(String key, int defaultValue) {
        // A missing key gives 0; a stored value that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException.
        if (entries.containsKey(key)) {
            int i = Integer.valueOf(entries.get(key));
            return i;

        }
        return 0;
    }

    /**
     * @param eyeIdx 0.左眼，1.右眼
     * @return 在x轴的额外旋转角度。
     */
    final int getExtraRotationX(int eyeIdx) {
        // Index 0 reads the left key; any other index reads the right key.
        return eyeIdx == 0 ? getInt("left_extra_rot_x", 0) : getInt("right_extra_rot_x", 0);
    }

    /**
     * @param eyeIdx 0.左眼，1.右眼
     * @return 在y轴的额外旋转角度。
     */
    final int getExtraRotationY(int eyeIdx) {
        return eyeIdx == 0 ? getInt("left_extra_rot_y", 0) : getInt("right_extra_rot_y", 0);
    }

    /**
     * @param eyeIdx 0.左眼，1.右眼
     * @return 在z轴的额外旋转角度。
     */
    final int getExtraRotationZ(int eyeIdx) {
        return eyeIdx == 0 ? getInt("left_extra_rot_z", 0) : getInt("right_extra_rot_z", 0);
    }

}
