/*
 * Builds a device record from an Android InputDevice and keys it by an id of the form gen:name:id.
 * It reports whether controller info is attached and whether that info's key map contains 171.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;

import com.brisato.lib.BTDevice;
import com.brisato.lib.ControllerDeviceInfo;

public class GeneralDevice extends BTDevice{
	private static final long serialVersionUID = -8985242889422580842L;
	
	public GeneralDevice(InputDevice device,ControllerDeviceInfo mDeviceInfo){
		if(device==null&&mDeviceInfo==null){
			return;
		}
		deviceAddr=getGeneralDeviceId(device.getName(),device.getId());
		deviceName=device.getName();
		deviceType=512;
		isExternal=false;
		isConnected=false;
		deviceId=device.getId();
		if(mDeviceInfo!=null){
			this.mDeviceInfo=mDeviceInfo;
			deviceSource=mDeviceInfo.getSource();
		}
	}
	
	/**
	 * 复制一个device
	 */
	public GeneralDevice(GeneralDevice gDevice){
		super((BTDevice)gDevice);
		if(gDevice.mDeviceInfo!=null){
			mDeviceInfo=gDevice.mDeviceInfo;
			deviceSource=gDevice.getDeviceSource();
		}
	}
	/**
	 * Joins the parts with colons after a gen: prefix; for example, name Pad and id 5 give
	 * gen:Pad:5.
	 */
	public static String getGeneralDeviceId(String deviceName,int deviceId){
		StringBuilder strBuffer=new StringBuilder();
		strBuffer.append("gen:");
		strBuffer.append(deviceName);
		strBuffer.append(":");
		strBuffer.append(deviceId);
		return strBuffer.toString();
	}
	
	/**
	 * Returns true exactly when no controller info is attached.
	 */
	public boolean isDefault(){
		if(mDeviceInfo==null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 查询控制器是否支持鼠标
	 */
	public boolean isSupportCurosr(){
		int[] keys;
		if(mDeviceInfo==null){
			return false ;
		}else if( (keys=mDeviceInfo.getKeyMap())== null ){
			return false ;
		}
		// A linear scan that returns on the first 171 found; a missing info object or a null key
		// map both give false.
		for(int key:keys){
			//键值表中含有171即支持鼠标
			if(key==171){
				return true;
			}
		}
		return false;
	}
	
}
