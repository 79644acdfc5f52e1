/*
 * Immutable result of an operation, unpacked once from a Bundle into a state code, an optional
 * error text and an optional result string.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * 执行结果
 */
public final class ResultInfo {

	/**
	 * 结果代码
	 */
	private int state;
	/**
	 * 错误信息
	 */
	private String errInfo;
	/**
	 * 结果字符串
	 */
	private String result;
	/**
	 * 获取执行状态码
	 */
	public final int getState() {
		return state;
	}
	/**
	 * 获取错误信息(如果有)
	 */
	public final String getErrInfo() {
		return errInfo;
	}
	/**
	 * 获取执行结果(如果有)
	 */
	public final String getResult() {
		return result;
	}
	/**
	 * Reads the keys "state", "errinfo" and "result"; a missing state becomes 0 and missing
	 * strings become null.
	 */
	public ResultInfo(Bundle b) {
		state = b.getInt("state");
		errInfo = b.getString("errinfo");
		result = b.getString("result");
	}
	
}
