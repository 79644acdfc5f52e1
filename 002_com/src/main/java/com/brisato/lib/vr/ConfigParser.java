/*
 * Turns newline-separated key=value text into a string map and answers integer lookups on it, such
 * as per-eye extra rotations. The public constructor parses in one pass, then stores itself in the
 * static instance that clear() empties and resets.
 */
package com.brisato.lib.vr;

import android.text.TextUtils;

import java.util.HashMap;

public final class ConfigParser {

	private static ConfigParser instance;

	public static void clear() {
		if (instance != null) {
			instance.config.clear();
			instance = null;
		}
	}

    private HashMap<String, String> config;

	private ConfigParser() {
        config = new HashMap<String, String>();
	}

	public ConfigParser(String content) {

		config = new HashMap<String, String>();

		if(TextUtils.isEmpty(content)){
            BrisatoVR.logDebug("Empty BrisatoSDKConfig Data...");
            return;
        }

		int size = content.length();

		StringBuffer sb = new StringBuffer();

		for (int n = 0; n < size; n++) {

			char c = content.charAt(n);

			// Carriage returns and characters above 127 are dropped, so CRLF text parses the same
			// as LF text.
			if ((c <= 127) && (c != '\r')) {

				// A line is stored only when its '\n' arrives, so a last line with no trailing
				// newline is lost.
				if (c == '\n') {

					String _content = sb.toString();

					if (_content.length() != 0) {

						char h = _content.charAt(0);

						// not #
						if (h != '#') {

							int idx = _content.indexOf('=');

							// idx > 0 skips lines lacking '=' or starting with it;
							// "left_extra_rot_x = 5" stores key "left_extra_rot_x" with value "5",
							// and a repeated key keeps its last value.
							if (idx > 0) {

								String key = _content.substring(0, idx).trim();

								String value = _content.substring(idx + 1)
										.trim();

                                BrisatoVR.logDebug(
                                        "Content is " + "[" + key + "]=[" + value + "]");

								config.put(key, value);
							}
						}
					}

					// Flush.
					sb.delete(0, sb.length());

				} else {
					sb.append(content.charAt(n));
				}
			}
		}

		instance = this;
	}

	public final int getInt(String key, int defValue) {
		if (config.containsKey(key)) {
			// A stored value that is not an integer throws NumberFormatException rather than
			// returning defValue.
			return Integer.valueOf(config.get(key));
		}

		return defValue;
	}

	// eye 0 is the left eye, any other value the right eye
	final int getExtraRotX(int eye) {
		if (eye == 0) {
			return getInt("left_extra_rot_x", 0);
		} else {
			return getInt("right_extra_rot_x", 0);
		}
	}

	final int getExtraRotY(int eye) {
		if (eye == 0) {
			return getInt("left_extra_rot_y", 0);
		} else {
			return getInt("right_extra_rot_y", 0);
		}
	}

	final int getExtraRotZ(int eye) {
		if (eye == 0) {
			return getInt("left_extra_rot_z", 0);
		} else {
			return getInt("right_extra_rot_z", 0);
		}
	}
}
