/*
 * Callback contract that delivers a single float value to its implementer.
 */
package com.brisato.lib.controller;

/**
 * @Description: float监听基类
 */
public interface FloatListener {
	void onFloatValue(float value);
}
