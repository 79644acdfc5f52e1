/*
 * Keeps a process-wide registry of controller devices in static maps behind a singleton.
 * GeneralDevice entries with a "gen" address prefix, except "gen:exsdk", are keyed by device id.
 * Other devices are keyed by address, and player devices are kept in a third map keyed by player
 * order. When no general or address devices are registered, acquireDevice builds a default device;
 * adding a device clears it, and isBrisatoDevice keeps it out of the real maps. Lookups by
 * address, id and player order fall back to this default device in the cases each of them checks.
 */
package com.brisato.lib.controller;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.BTDevice;
import com.brisato.lib.ControllerDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DeviceRegistry {
   private static DeviceRegistry instance;
   private static Map devicesByAddress = new Hashtable();
   private static SparseArray generalDevices = new SparseArray();
   private static SparseArray playerDevices = new SparseArray();
   /**
    * One flag per device id below 4096. A value of 1 marks an id passed to acquireDevice, which
    * lets getDeviceById return the default device for it. Adding or removing the general device
    * with that id sets the flag back to 0.
    */
   private static int[] deviceIdStates = new int[4096];
   /**
    * Built by createDefaultDevice and set to null whenever a device is added.
    */
   private static GeneralDevice defaultDevice = null;
   /**
    * Device info that is applied to default devices created later.
    */
   private static ControllerDeviceInfo deviceInfo = null;

   static {
      Arrays.fill(deviceIdStates, 0);
   }

   private DeviceRegistry() {
   }

   public static synchronized DeviceRegistry getInstance() {
      if(instance == null) {
         instance = new DeviceRegistry();
      }

      return instance;
   }

   public final synchronized void refreshDeviceList(List devices) {
      GlobalLog.v("REFRESH DEVICE LIST ALL: " + devices.size() + " PRE: " + (devicesByAddress.size() + generalDevices.size()));
      synchronized(devicesByAddress) {
         // Replaces the general and address devices only; player devices and the default device
         // are left untouched.
         devicesByAddress.clear();
         generalDevices.clear();
         Iterator iterator = devices.iterator();

         while(true) {
            while(true) {
               if(!iterator.hasNext()) {
                  return;
               }

               BTDevice device = (BTDevice)iterator.next();
               // A GeneralDevice with a "gen:exsdk" address goes to the address map instead, and
               // addDevice rejects any other kind of device with a "gen" address.
               if(device instanceof GeneralDevice && device != null && device.getDeviceAddr() != null && device.getDeviceAddr().startsWith("gen") && !device.getDeviceAddr().startsWith("gen:exsdk")) {
                  this.addGeneralDevice((GeneralDevice)device);
               } else {
                  this.addDevice(device);
               }
            }
         }
      }
   }

   private synchronized void addDevice(BTDevice device) {
      // The map is keyed by address, so a device with the same address replaces the earlier entry.
      if(device != null && device.getDeviceAddr() != null && (!device.getDeviceAddr().startsWith("gen") || device.getDeviceAddr().startsWith("gen:exsdk")) && !isBrisatoDevice(device)) {
         defaultDevice = null;
         devicesByAddress.put(device.getDeviceAddr(), device);
      }
   }

   public final synchronized void addGeneralDevice(GeneralDevice device) {
      if(device != null && device.getDeviceAddr().startsWith("gen") && !isBrisatoDevice(device)) {
         defaultDevice = null;
         int deviceId;
         // Ids of 0 or below, or of 4096 and above, are still stored but have no flag to reset.
         if((deviceId = device.getDeviceId()) > 0 && deviceId < deviceIdStates.length) {
            deviceIdStates[deviceId] = 0;
         }

         generalDevices.append(device.getDeviceId(), device);
      }

   }

   public final synchronized void removeDevice(int deviceId) {
      if(deviceId > 0) {
         generalDevices.remove(deviceId);
         this.resetDeviceIdState(deviceId);
      }

   }

   private synchronized void resetDeviceIdState(int deviceId) {
      if(deviceId > 0 && deviceId < deviceIdStates.length) {
         deviceIdStates[deviceId] = 0;
      }

   }

   public static List getGeneralDevices() {
      ArrayList list = new ArrayList();

      for(int i = 0; i < generalDevices.size(); ++i) {
         GeneralDevice device;
         if((device = (GeneralDevice)generalDevices.valueAt(i)) != null && !isBrisatoDevice(device)) {
            list.add(device);
         }
      }

      return list;
   }

   public final List getDeviceListAll() {
      ArrayList allDevices;
      (allDevices = new ArrayList()).addAll(getGeneralDevices());
      ArrayList addressDevices;
      (addressDevices = new ArrayList()).addAll(devicesByAddress.values());
      if(addressDevices.size() == 0 && defaultDevice != null) {
         addressDevices.add(defaultDevice);
      }

      allDevices.addAll(addressDevices);
      if(allDevices.size() == 0 && defaultDevice != null) {
         allDevices.add(defaultDevice);
      }

      ControllerHelper.sortBTDevice(allDevices);
      return allDevices;
   }

   public static int getDeviceCount() {
      Log.v("brisato-device", "device count: " + generalDevices.size() + ":" + devicesByAddress.size() + ":" + (defaultDevice != null));
      int count;
      // Sums all three maps, and an otherwise empty registry with a default device counts as 1;
      // e.g. 0+0+0 with a default gives 1.
      return (count = generalDevices.size() + devicesByAddress.size() + playerDevices.size()) == 0 && defaultDevice != null?1:count;
   }

   public static boolean hasDefaultDevice() {
      return defaultDevice != null;
   }

   public final BTDevice getDeviceByPlayerOrder(int playerOrder) {
      List deviceList;
      // The sorted full list is searched first, so a general or address device with this player
      // order wins over a player device registered for the same order.
      if((deviceList = this.getDeviceListAll()) != null && deviceList.size() > 0) {
         Iterator iterator = deviceList.iterator();

         while(iterator.hasNext()) {
            BTDevice device;
            if((device = (BTDevice)iterator.next()).getPlayerOrder() == playerOrder) {
               return device;
            }
         }
      }

      BTDevice playerDevice;
      if((playerDevice = (BTDevice)playerDevices.get(playerOrder)) != null) {
         return playerDevice;
      } else if(deviceList.size() == 0 && defaultDevice != null) {
         return defaultDevice;
      } else {
         return null;
      }
   }

   public static BTDevice acquireDevice(int deviceId) {
      // The default is only created when no general or address devices exist, whatever player
      // devices there are; otherwise the current default is returned, and it may be null.
      if(defaultDevice == null && generalDevices.size() == 0 && devicesByAddress.size() == 0) {
         defaultDevice = createDefaultDevice();
      }

      if(deviceId > 0 && deviceId < deviceIdStates.length && deviceIdStates[deviceId] != 1) {
         deviceIdStates[deviceId] = 1;
      }

      return defaultDevice;
   }

   public static BTDevice getDefaultDevice() {
      return defaultDevice;
   }

   public static boolean isBrisatoDevice(BTDevice device) {
      // Matches the device built by createDefaultDevice: id 2048 and a name starting with "Brisato
      // Device".
      return device.getDeviceId() == 2048 && device.getDeviceName().startsWith("Brisato Device");
   }

   public static GeneralDevice createDefaultDevice() {
      GeneralDevice device;
      (device = new GeneralDevice(null, null)).setConnected(true);
      device.setPlayerOrder(1);
      device.setDeviceId(2048);
      device.setDeviceName("Brisato Device");
      device.setDeviceAddr("gen:default");
      device.setState(1);
      device.setDeviceInfo(deviceInfo);
      return device;
   }

   public final BTDevice getDeviceByAddr(String address) {
      BTDevice device;
      // Looks in the address map first, then searches the general devices one by one. A default
      // device whose address equals the argument ("gen:default") overrides either result.
      if((device = (BTDevice)devicesByAddress.get(address)) == null) {
         List list;
         if((list = getGeneralDevices()) != null && list.size() > 0) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
               GeneralDevice generalDevice;
               if(TextUtils.equals((generalDevice = (GeneralDevice)iterator.next()).getDeviceAddr(), address)) {
                  return generalDevice;
               }
            }
         }
      }

      return defaultDevice != null && address.equals(defaultDevice.getDeviceAddr())?defaultDevice:device;
   }

   public static GeneralDevice getDeviceById(int deviceId) {
      GeneralDevice device;
      // An id missing from the general map falls back to the default device only if acquireDevice
      // flagged it; e.g. acquireDevice(5) followed by getDeviceById(5) with no general device 5
      // returns the default, which may be null.
      return (device = (GeneralDevice)generalDevices.get(deviceId)) == null && deviceId > 0 && deviceId < deviceIdStates.length && deviceIdStates[deviceId] == 1?defaultDevice:device;
   }

   public static void clearDefaultDevice() {
      defaultDevice = null;
   }

   public static void setDeviceInfo(ControllerDeviceInfo info) {
      if(defaultDevice != null) {
         defaultDevice.setDeviceInfo(info);
      }

      // Kept for default devices created later, as well as applied to the current one.
      deviceInfo = info;
   }

   public static void addPlayerDevice(BTDevice device) {
      if(playerDevices != null) {
         // Keyed by player order, so the map holds one device per order.
         playerDevices.append(device.getPlayerOrder(), device);
      }

   }

   public static List getPlayerDevices() {
      ArrayList list = new ArrayList();

      for(int i = 0; i < playerDevices.size(); ++i) {
         if(playerDevices.valueAt(i) != null) {
            list.add(playerDevices.valueAt(i));
         }
      }

      return list;
   }

   public final void removePlayerDevice(BTDevice device) {
      // Loops over a fresh list from getPlayerDevices, so removals from the map do not disturb the
      // loop, and every entry with a matching address is removed.
      List list = getPlayerDevices();
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         BTDevice playerDevice;
         if(TextUtils.equals(device.getDeviceAddr(), (playerDevice = (BTDevice)iterator.next()).getDeviceAddr())) {
            playerDevices.remove(playerDevice.getPlayerOrder());
         }
      }

   }
}
