/*
 * Merges the controller devices reported by a remote service with the locally registered ones in
 * DeviceRegistry, assigns player orders, and can push the result back to the service. refreshList
 * is the central path: it fetches service devices through getServiceDevices, merges them in
 * combineDevices (which may reassign orders), stores the list in the registry, optionally sends it
 * back through syncDevicesToService, and dispatches a state task for the changed device. The list
 * queries and setPlayerOrder call refreshList first so they read a current list. Key maps are
 * merged separately on background threads under a lock shared by every instance.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.InputDevice;

import com.brisato.lib.BTDevice;
import com.brisato.lib.ControllerDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class DeviceListManager {
	/**
	 * Filled by KeyMapSyncTask with 256 entries, where -1 means unmapped; only written while
	 * holding lock.
	 */
	int[] stdKeyMap = null;
	int[] attachKeyMap = null;
	ControllerServiceImpl service;
	DeviceRegistry deviceList;
	/**
	 * Static, so key-map merges from every instance and every sync thread are serialized on one
	 * monitor.
	 */
	final static Object lock = new Object();
	/**
	 * Out-parameter through which combineDevices tells refreshList whether the merged list differs
	 * from the local one; refreshList only logs it.
	 */
	final class RefreshResult {
		public boolean changed = false;
	}
	public DeviceListManager(ControllerServiceImpl service){
		this.service = service;
		deviceList = DeviceRegistry.getInstance();
	}
	
	/**
	 * Marks the device virtual and stores it among the registry's player devices instead of the
	 * main list; getDeviceList merges those back in.
	 */
	public final void addVirtualDevice(BTDevice device){
		device.setVirtual(true);
		if(deviceList != null){
			DeviceRegistry.addPlayerDevice(device);
		}
	}
	
	/**
	 * Returns null only when there is no service or delegate; otherwise an array, empty when the
	 * service is disabled, the call failed or nothing was reported.
	 */
	private BTDevice[] getServiceDevices(){
		if(service == null || service.serviceDelegate == null){
			return null;
		}
		ServiceUnitManager.ServiceDelegate delegate = service.serviceDelegate;
		BTDevice[] devices = null;
		if(service.isServiceEnable()) {
			try{
				Bundle[] stateBundles;
				// The bundle-based state query is tried first; null bundles leave null slots,
				// which every caller skips.
				if((stateBundles = delegate.getServiceState2(37, null)) != null && stateBundles.length > 0){
					devices = new BTDevice[stateBundles.length];
					for(int i = 0; i < stateBundles.length; i++){
						if(stateBundles[i] != null){
							devices[i] = new BTDevice(stateBundles[i]);
						}
					}
				}
				// Falls back to the delegate's direct device list when the state query gave
				// nothing.
				if(devices == null) devices = delegate.getDeviceList();
			}catch(RemoteException e){e.printStackTrace();}
		}
		if(devices == null)
			devices = new BTDevice[0];
		return devices;
	}
	
	/**
	 * Rebuilds the registry list from service and local devices; sync sends the result back to the
	 * service, and a non-null activeDevice gets a state task after the refresh.
	 */
	public final void refreshList(boolean sync, BTDevice activeDevice){
		BTDevice[] serviceDevices = null;
		// Returns at once while refreshing is disabled or suspended, so callers then read the
		// previous registry list.
		if(service != null && (!service.refreshEnabled || service.isRefreshSuspended()))
			return;
		List sdkList = deviceList.getDeviceListAll();  //get sdk list
		
		if(service.isServiceEnable()){
			serviceDevices = getServiceDevices();
		}else{
			// With the service disabled there is nothing to sync back to, so the sync request is
			// dropped.
			sync = false;
		}
		RefreshResult result = new RefreshResult();
		List finalResult = new ArrayList();
		// In this mode the service list is taken as it is, skipping the merge and any player-order
		// reassignment.
		if(ControllerServiceImpl.useServiceDeviceList){
			if(serviceDevices != null){
				for(BTDevice dev:serviceDevices){
					if(dev != null)
						finalResult.add(dev);
				}					
			}
		}else{
			finalResult = combineDevices(serviceDevices, sdkList, result);	
		}
		ControllerHelper.sortBTDevice(finalResult);
		
		GlobalLog.v("REFRESH LIST: " + sdkList.size() + ":" + finalResult.size()
				+ " haschanged: " + result.changed);
		// onDeviceDetected is only called while service.deviceDetected is false and the merged
		// list is non-empty.
		if(finalResult.size() > 0 && service != null && !service.deviceDetected){
			service.onDeviceDetected();
		}
		//drop the default device when other devices are present
		if(sdkList.size() > 1 && hasVirtualDevice(sdkList)){
			// Removes an entry equal to a newly created default device, so a list of the default
			// device plus one device passing isBrisatoDevice keeps only the latter.
			sdkList.remove(DeviceRegistry.createDefaultDevice());
		}
		if(finalResult.size() > 1 && hasVirtualDevice(finalResult)){
			finalResult.remove(DeviceRegistry.createDefaultDevice());
		}
		
		// The registry is updated before the availability flag, the sync and the notification so
		// all of them see the new list.
		deviceList.refreshDeviceList(finalResult);
		if(DeviceRegistry.getDeviceCount() > 0){
			service.setDeviceAvailable(true);
		}else{
			service.setDeviceAvailable(false);
		}
		if(sync){
			syncDevicesToService();
		}

		//notify device state changed/connected...
		notifyDeviceStateChanged(activeDevice);
		//hide the cursor when no device is left
		if(DeviceRegistry.getDeviceCount() == 0 && service != null && service.cursorDelegate != null
				&& service.cursorDelegate.isRunning()){
			service.cursorDelegate.hideCursor();
		}
	}

	/**
	 * Sends command 47 with a "devicelist" bundle holding each device's bundle keyed by its
	 * address, the address array and the list length; a RemoteException is only logged.
	 */
	private void syncDevicesToService(){
		if(service == null) return;
		ServiceUnitManager.ServiceDelegate delegate = service.serviceDelegate;
		if(service.isServiceEnable()){
			CtrlCommand sync_cmd = new CtrlCommand(47);
			Bundle sync_data = new Bundle();
			List devices = deviceList.getDeviceListAll();
			String[] sync_addr = new String[devices.size()];
			for(int k = 0; k < devices.size(); k++){
				// Brisato devices are skipped, so their slots in sync_addr stay null while
				// device_len still counts them.
				if(!DeviceRegistry.isBrisatoDevice((BTDevice)devices.get(k))){
					sync_addr[k] = ((BTDevice)devices.get(k)).getDeviceAddr();
					sync_data.putBundle(((BTDevice)devices.get(k)).getDeviceAddr(), ((BTDevice)devices.get(k)).getBundle());
					GlobalLog.v("TEST SYNC TO SERVICE: " + ((BTDevice)devices.get(k)).getDeviceName() + " " + ((BTDevice)devices.get(k)).getPlayerOrder());
				}
			}
			sync_data.putInt("device_len", devices.size());
			sync_data.putStringArray("addr", sync_addr);
			sync_cmd.getBundleData().putBundle("devicelist", sync_data);
			try{
				delegate.sendCtrlCmd(sync_cmd.getSendBundle());
			}catch(RemoteException e){e.printStackTrace();}
		}
	}
	
	/**
	 * Notify the state change.
	 * @param activeDevice the changed device
	 */
	private void notifyDeviceStateChanged(BTDevice activeDevice){
		GlobalLog.v("NOTIFY DEVICE STATE CHANGED: " + activeDevice);
		if( activeDevice == null){
			return;
		}
		List devices = deviceList.getDeviceListAll();
		boolean matchSelf = false;
		// State 1 is treated as connected: a connected device must be in the registry, while other
		// states are dispatched even when the device is no longer listed.
		boolean conn = activeDevice.getState() == 1;
		for(Iterator it = devices.iterator(); it.hasNext(); ){
			BTDevice devTmp = (BTDevice)it.next();
			// The registry copy replaces the passed device so the task carries the player order
			// set during refresh; if several share the address, the last one wins.
			if(devTmp != null && TextUtils.equals(devTmp.getDeviceAddr(), activeDevice.getDeviceAddr())){
				activeDevice = devTmp;
				matchSelf = true;
			}
		}
		if(conn && !matchSelf){
			GlobalLog.w("STRANGE: conn device not in the list");
			return;
		}
		// The state change runs on the service's work thread, not on the caller's thread.
		service.runOnWorkThread(service.new DeviceStateTask(activeDevice.getPlayerOrder(), activeDevice.getState(), activeDevice));
		return;
	}

	/**
	 * Matches addresses with TextUtils.equals, so two null addresses also match; returns the first
	 * hit or null.
	 */
	private static BTDevice findByAddr(List dest, String devAddr){
		if(dest == null || dest.size() == 0) return null;
		for(Iterator it = dest.iterator(); it.hasNext();){
			BTDevice d = (BTDevice)it.next();
			if(TextUtils.equals(d.getDeviceAddr(), devAddr)) return d;
		}
		return null; 
	}
	//sdk and service devices data combine
	private List combineDevices(BTDevice[] serviceDevices, List sdkList, RefreshResult result){
		// finalList collects every kept service device for address lookups, while finalResult
		// holds what goes into the registry.
		List finalList = new ArrayList();

		// print debug messages
		if (serviceDevices != null){
			GlobalLog.d("TEST COMBINE SERVICE SIZE: " + serviceDevices.length);
			for(BTDevice serviceTmp:serviceDevices){
				if(serviceTmp == null) continue;
				GlobalLog.d("TEST COMBINE SERVICE: " + serviceTmp.getDeviceName() + " order: " 
							+ serviceTmp.getPlayerOrder() + " time: " + serviceTmp.getConnectTime());
			}
		}
		if (sdkList != null) {
			GlobalLog.w("TEST COMBINE SDK SIZE: " + sdkList.size());
			for (Iterator it = sdkList.iterator(); it.hasNext();) {
				BTDevice device = (BTDevice)it.next();
				GlobalLog.w("TEST COMBINE SDK: " + device.getDeviceName() + " order: "
						+ device.getPlayerOrder() + " time: "+ device.getConnectTime());
			}
		}

		//sync device list so that we can get device connect_time and allocate one
		boolean listChanged = false;
		List finalResult = new ArrayList();
		if(serviceDevices != null && serviceDevices.length > 0){
			for(BTDevice serviceDevice : serviceDevices){
				if(serviceDevice == null) continue;
				// Service devices with a "gen" address, except "gen:exsdk", are kept only while
				// the platform still has an InputDevice with their id.
				if(serviceDevice != null && serviceDevice.getDeviceAddr() != null 
							&& serviceDevice.getDeviceAddr().startsWith("gen")
							&& !serviceDevice.getDeviceAddr().startsWith("gen:exsdk")
							){
					//filter virtual controller
					InputDevice fdevice = null;
					fdevice = InputDevice.getDevice(serviceDevice.getDeviceId());
					if(fdevice == null){
						continue;
					}
				}
				BTDevice sdkDevice;
				// A service device unknown locally is new: exchange-virtual ones go to the player
				// devices, others straight into the result, and either marks the list changed;
				// known ones enter later through their local copy.
				if((sdkDevice = findByAddr(sdkList, serviceDevice.getDeviceAddr())) == null){
					if(serviceDevice.isExchangeVirtualDevice()){
						addVirtualDevice(serviceDevice);
					}else{
						finalResult.add(serviceDevice);
					}
					listChanged = true;
				}
				finalList.add(serviceDevice);
			}
		}
		if(sdkList != null && sdkList.size() > 0){
			for(Iterator it = sdkList.iterator(); it.hasNext();){
				BTDevice sdkDevice = (BTDevice)it.next();
				BTDevice alreadyExistServiceDevicetmp = findByAddr(finalList, sdkDevice.getDeviceAddr());
				// Non-"gen" or "gen:exsdk" local devices without a service counterpart are dropped
				// as gone, while "gen" ones need a live InputDevice and are then kept even without
				// a service match.
				if(sdkDevice != null && (!sdkDevice.getDeviceAddr().startsWith("gen")
						 || sdkDevice.getDeviceAddr().startsWith("gen:exsdk")))
				{
					if(alreadyExistServiceDevicetmp == null){  //no same element
						listChanged = true;
						continue;
					}
				}else{
					//filter virtual device
					InputDevice fdevice = null;
					if(sdkDevice != null && (fdevice = InputDevice.getDevice(sdkDevice.getDeviceId())) == null){
						continue;
					}
				}
				
				if(alreadyExistServiceDevicetmp != null && sdkDevice != null){
					// Only a difference in both connect time and player order counts as a change,
					// but the service values are copied either way, so local order 2 against
					// service order 1 becomes 1.
					if(sdkDevice.getConnectTime() != alreadyExistServiceDevicetmp.getConnectTime()
							&& sdkDevice.getPlayerOrder() != alreadyExistServiceDevicetmp.getPlayerOrder()){
						listChanged = true;
					}
					//recover device connect time order
					sdkDevice.setConnectTime(alreadyExistServiceDevicetmp.getConnectTime());
					sdkDevice.setPlayerOrder(alreadyExistServiceDevicetmp.getPlayerOrder());
					GlobalLog.v("set device connect time: " + sdkDevice.getDeviceName() + " connect time: " 
							+ sdkDevice.getConnectTime());
				}
				if(sdkDevice.isExchangeVirtualDevice()){
					addVirtualDevice(sdkDevice);
				}else{
					finalResult.add(sdkDevice);
				}
			}
		}	
		// Orders are reassigned when they are invalid or the list changed, either by filling free
		// slots or by renumbering from 1.
		if(needsReallocation(finalResult) || listChanged){
			if(service.allocFirstFreePos){
				allocatePlayerOrderFirstPos(finalResult);
			}else{
				reallocatePlayerOrder(finalResult, false);
			}
		}
		GlobalLog.e("TEST DEVICE LIST CHANGED: " + listChanged);
		for(Iterator it = finalResult.iterator(); it.hasNext();){
			BTDevice testDev = (BTDevice)it.next();
			GlobalLog.e("TEST COMB POST ALLOC: " + testDev.getDeviceName() + " ORDER: " + testDev.getPlayerOrder() + " TIME: " + testDev.getConnectTime());
		}
		if(result != null)
			result.changed = listChanged;
		return finalResult;	
	}
	
	/**
	 * True on any order of 0 or less or a repeated order such as 1,1; with allocFirstFreePos false
	 * a gap also counts, so two devices with orders 1 and 3 leave 2 empty and return true.
	 */
	private boolean needsReallocation(List devices){
		if(devices == null || devices.size() == 0) return false;
		if(service == null)
			return false;
		int[] dp = new int[16];
		Arrays.fill(dp, 0);
		for(Iterator it = devices.iterator(); it.hasNext(); ){
			BTDevice cur;
			if((cur = (BTDevice)it.next()).getPlayerOrder() <= 0){
				return true;
			}
			if(cur.getPlayerOrder() > 0 && cur.getPlayerOrder() < dp.length){
				if(dp[cur.getPlayerOrder()] > 0) return true;
				dp[cur.getPlayerOrder()] = 1;
			}
		}
		if(!service.allocFirstFreePos){
			int n = devices.size();
			for(int i = 1; i <= n; i++){
				if(dp[i] == 0) return true;
			}
		}
		return false;
	}
	/**
	 * Sorts by player order and renumbers from 1 in that sequence, so orders 2,5,7 become 1,2,3;
	 * sync then pushes the result to the service.
	 */
	public final void reallocatePlayerOrder(List devices, boolean sync){
		if(devices == null)
			return;
		GlobalLog.e("RE-ALLOCATE PLAYER ORDER");
		int i = 1;
		ControllerHelper.sortBTDevicePlayerOrder(devices);
		for(Iterator it = devices.iterator(); it.hasNext(); i++){
			BTDevice cur = (BTDevice)it.next();
			cur.setPlayerOrder(i);
		}
		if(sync){
			syncDevicesToService();
		}
	}
	
	//assign the first order of free postion
	private void allocatePlayerOrderFirstPos(List devices){
		if(devices == null)
			return;
		GlobalLog.e("RE-ALLOCATE PLAYER ORDER 2 FIRST POS");
		ControllerHelper.sortBTDevicePlayerOrder(devices);
		for(Iterator it = devices.iterator(); it.hasNext();){
			BTDevice devtmp = (BTDevice)it.next();
			// Only connected devices (state 1) without an order are assigned; every other device
			// keeps the order it has.
			if(devtmp.getPlayerOrder() <= 0 && devtmp.getState() == 1){
				//find the lowest order not used by any device yet
				int i = 1;
				if(devices.size() != 0){
					// The used set is rebuilt for each device, so assignments made earlier in this
					// pass count: with order 1 taken, two new devices get 2 and then 3.
					int[] used = new int[128];
					Arrays.fill(used, 0);
					for(Iterator usedIt = devices.iterator(); usedIt.hasNext();){
						BTDevice other = (BTDevice)usedIt.next();
						if(other.getPlayerOrder() > 0){
							used[other.getPlayerOrder()] = 1;
						}
					}
					for(int pos = 1; pos < used.length; pos++){
						if(used[pos] <= 0){
							i = pos;
							break;
						}
					}
				}
				GlobalLog.v("ALLOC: "+ devtmp.getDeviceName() +" ORDER: " + i + " List size: " + devices.size());
				devtmp.setPlayerOrder(i);
				continue;
			}
			GlobalLog.v("NO ALLOC: "+ devtmp.getDeviceName() +" ORDER: " + devtmp.getPlayerOrder() + " List size: " + devices.size());
		}
	
	}
	public final int getDeviceCount(){
		return DeviceRegistry.getDeviceCount();
	}
	
	/**
	 * get all deivices connected/
	 */
	public final List getDeviceListAll(){
		List devices = new ArrayList();
		// Refreshes with sync first; with the service enabled the answer comes from state query 45
		// rather than the registry, and falls back to the default device when that yields nothing.
		refreshList(true, null);
		if(service.isServiceEnable() && service.serviceDelegate != null){
			try{
				Bundle[] devicestrings;
				if((devicestrings = service.serviceDelegate.getServiceState2(45, null)) != null){
					for(int i = 0; i < devicestrings.length; i++){
						BTDevice deviceTmp = new BTDevice(devicestrings[i]);
						DeviceRegistry.isBrisatoDevice(deviceTmp);
						devices.add(deviceTmp);
					}
				}
			}catch(RemoteException e){e.printStackTrace();}
			if(devices.size() == 0 && deviceList != null && DeviceRegistry.hasDefaultDevice())
				devices.add(DeviceRegistry.getDefaultDevice());
			return devices;
		}else{
			// Without the service, a new list holding the registry's devices is returned.
			devices.addAll(deviceList.getDeviceListAll());
			return devices;
		}
	}
	
	public final List getDeviceList() throws ControllerServiceException{
		// Refreshes and syncs before reading the registry.
		refreshList(true, null);		
		List finalList = deviceList.getDeviceListAll();
		//get virtual devices
		List deviceListTmp = DeviceRegistry.getPlayerDevices();
		//skip virtual devices whose player order is already taken by a listed device
		int[] isvirtual = new int[32];
		Arrays.fill(isvirtual, 0);
		List deviceList1 = new ArrayList();
		for(Iterator it = finalList.iterator(); it.hasNext();){
			BTDevice cur = (BTDevice)it.next();
			if(cur != null){
				// Marks this order as taken so a player device with the same order is skipped
				// below.
				isvirtual[cur.getPlayerOrder()] = 1;
				deviceList1.add(new ControllerDevice(cur));
			}
		}
		if(deviceListTmp != null){
			for(Iterator it = deviceListTmp.iterator(); it.hasNext();){
				BTDevice cur = (BTDevice)it.next();
				if(cur != null && isvirtual[cur.getPlayerOrder()] == 0)
					deviceList1.add(new ControllerDevice(cur));
			}
		}
		return deviceList1;
	}
	
	public final ControllerDevice getDeviceByPlayerOrder(int playerOrder)throws ControllerServiceException{
		BTDevice new_device = null;
		// Asks the service first: state query 38 with a "player" bundle from service version 270
		// on, the older direct call before that; a RemoteException becomes a
		// ControllerServiceException.
		if(service != null && service.isServiceEnable()){
			try{
				if(service.serviceVersion >= 270){
					Bundle playerBundle = new Bundle();
					playerBundle.putInt("player", playerOrder);
					Bundle[] devicestrings;
					if((devicestrings = service.serviceDelegate.getServiceState2(38, playerBundle)) != null && devicestrings.length > 0){
						new_device = new BTDevice(devicestrings[0]);
					}
				}else{
					new_device = service.serviceDelegate.getDeviceByPlayerOrder(playerOrder);	
				}
			}catch(RemoteException e){
				throw new ControllerServiceException(e.getMessage());
			}
			// When the service has no device for that order the local registry answers, and null
			// comes back if it has none either.
			if(new_device == null){
				BTDevice dtmp = deviceList.getDeviceByPlayerOrder(playerOrder);
				return dtmp == null ? null : new ControllerDevice(dtmp);
			}
			return new ControllerDevice(new_device);
		}else{
			BTDevice devtmp = deviceList.getDeviceByPlayerOrder(playerOrder);
			return (devtmp == null) ? null : new ControllerDevice(devtmp);
		}
	}

	/**
	 * DeviceRegistry.isBrisatoDevice is the test applied to each device.
	 */
	private static boolean hasVirtualDevice(List devices){
		if(devices != null && devices.size() > 0){
			for(Iterator it = devices.iterator(); it.hasNext();){
				BTDevice device = (BTDevice)it.next();
				// The first device passing the test ends the scan; an empty or null list gives
				// false.
				if(DeviceRegistry.isBrisatoDevice(device)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Calls notifyDeviceConnected with the player order of each connected registry device; an
	 * empty list does nothing.
	 */
	final void notifyConnectedDevices(){
		List devices = deviceList.getDeviceListAll();
		if(devices == null || devices.size() <= 0) return;
		for(Iterator it = devices.iterator(); it.hasNext();){
			BTDevice devTmp = (BTDevice)it.next();
			if(devTmp == null) continue;
			if(devTmp.isConnected()){
				service.notifyDeviceConnected(devTmp.getPlayerOrder());//notify service 
			}
		}
	}
    
    /**
     * Swaps player orders: the device at srcPos moves to dstPos and a device at dstPos, if any,
     * takes srcPos, so src 1 and dst 3 exchange orders while an empty dst just moves src.
     */
    public final void setPlayerOrder(int srcPos, int dstPos){
    	if(service.serviceDelegate == null)
    		return;
    	// change player order in service  
    	refreshList(false, null);
        List devices = deviceList.getDeviceListAll();
        BTDevice srcPlayer = null;
        BTDevice dstPlayer = null;
        for(Iterator it = devices.iterator(); it.hasNext();){
        	BTDevice dev = (BTDevice)it.next();
        	if(dev.getPlayerOrder() == srcPos){
        		srcPlayer = dev;
        	}else if(dev.getPlayerOrder() == dstPos){
        		dstPlayer = dev;
        	}
        }
         if(srcPlayer != null){
        	 int oldPlayerOrder = srcPlayer.getPlayerOrder();
        	 srcPlayer.setPlayerOrder(dstPos);
        	 // The new order goes both to the persistent store and to the registry's cached entry
        	 // with the same address.
        	 boolean res = service.playerOrderStore.updatePlayerOrder(srcPlayer.getDeviceAddr(), dstPos);
        	 //update device list cached
        	 BTDevice deviceTmp = deviceList.getDeviceByAddr(srcPlayer.getDeviceAddr());
        	 if(deviceTmp != null){
        		 deviceTmp.setPlayerOrder(dstPos);
        	 }
        	 GlobalLog.v("TEST ORIGIN UPDATE " + srcPlayer.getDeviceName() + " RES: " + res);
        	if(dstPlayer != null){
	       		dstPlayer.setPlayerOrder(oldPlayerOrder);
	       	    res = service.playerOrderStore.updatePlayerOrder(dstPlayer.getDeviceAddr(), oldPlayerOrder);
	       	    GlobalLog.v("TEST TARGET UPDATE " +  dstPlayer.getDeviceName() + " RES: " + res);
	       	   BTDevice deviceTmpTmp = deviceList.getDeviceByAddr(dstPlayer.getDeviceAddr());
	      		 if(deviceTmpTmp != null){
	      			deviceTmpTmp.setPlayerOrder(oldPlayerOrder);
	      		 }
        	}
        }
        // The store is saved and the list synced even when no device held srcPos.
        service.playerOrderStore.save();
        syncDevicesToService();
        
        // Services older than version 270 are also told about the swap directly; any exception
        // there is only logged.
        if(service.serviceVersion < 270){
        	try{
        		GlobalLog.e("Set player order: " + srcPos + " " + dstPos);
        		service.serviceDelegate.setPlayerOrder(srcPos, dstPos);
        	}catch(Exception e){e.printStackTrace();}
        }
    }
    
    public final boolean hasDeviceConnected(){
    	if(DeviceRegistry.getDeviceCount() > 0){
    		return true;
    	}else
    		return false;
    }
    
	/**
	 * Merges the loaded game key map and KeymapLoader.attachKeymap into the owner's maps, filling
	 * only entries still -1 so values already set are kept; both sources are indexed up to 255 and
	 * need at least 256 entries.
	 */
	final class KeyMapSyncTask implements Runnable {
		private DeviceListManager owner;
		KeyMapSyncTask(){
			owner = DeviceListManager.this;
		}
		@Override
		public final void run(){
			int[] pkgMap = KeymapLoader.loadGameKeymap(owner.service.getContext());
			// A failed load returns before taking the lock and leaves both maps untouched.
			if(pkgMap == null) return;
			synchronized(DeviceListManager.lock){
				int[] attachMap = KeymapLoader.attachKeymap;
				if(owner.stdKeyMap == null){
					owner.stdKeyMap = new int[256];
					Arrays.fill(owner.stdKeyMap, -1);
				}
				if(owner.attachKeyMap == null){
					owner.attachKeyMap = new int[256];
					Arrays.fill(owner.attachKeyMap, -1);
				}

				for(int k = 0; k < owner.stdKeyMap.length; k++){
					//copy std map
					if(owner.stdKeyMap[k] < 0 && pkgMap[k] >= 0){
						owner.stdKeyMap[k] = pkgMap[k];
						GlobalLog.i("ADD STD KEYMAP: " + k + "->" + owner.stdKeyMap[k]);
					}

					//copy attach key map
					if(owner.attachKeyMap != null && k < owner.attachKeyMap.length 
							&& owner.attachKeyMap[k] < 0 && attachMap[k] >= 0){
						owner.attachKeyMap[k] = attachMap[k];
						GlobalLog.i("ADD ATTACH KEYMAP: " + k + "->" + owner.attachKeyMap[k]);
					}
				}
			}
		}
	}
	
	/**
	 * Each call starts a new thread; the shared lock serializes their merges.
	 */
	public final void startKeyMapSync(){
		new Thread(new KeyMapSyncTask()).start();
	}
	public final void addDevice(BTDevice device){
		// Passes a non-null device to the registry's removePlayerDevice; null is ignored.
		if(device != null){
			deviceList.removePlayerDevice(device);
			
		}
	}
	
	/**
	 * Returns the registry's player devices, where addVirtualDevice places virtual devices.
	 */
	public final List getVirtualDeviceList(){
		return DeviceRegistry.getPlayerDevices();
	}
}
