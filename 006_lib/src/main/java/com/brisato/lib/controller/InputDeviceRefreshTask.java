package com.brisato.lib.controller;

import android.view.InputDevice;

import java.util.Hashtable;
import java.util.Map;

/**
 * Refreshes the service's input-device state in a fixed order: sync devices, update state, then
 * rebuild the name-to-id table.
 */
final class InputDeviceRefreshTask implements Runnable {
   private ControllerServiceImpl service;
   InputDeviceRefreshTask(ControllerServiceImpl service) {
      this.service = service;
   }

   @Override public final void run() {
      if(service.deviceIdsNameChecker != null) {
         service.deviceIdsNameChecker.syncInputDevices();
      }

      if(service.stateHandler != null) {
         service.stateHandler.refreshList(false, null);
      }

      if(service.deviceIdsNameChecker != null) {
         InputEventHandler deviceIdsNameChecker = service.deviceIdsNameChecker;
         // Entries are collected into a separate map and then swapped in with clear and putAll,
         // all under the deviceIdsByName lock.
         Map iterMap = new Hashtable();
         synchronized(deviceIdsNameChecker.deviceIdsByName) {
            // rebuild the device name -> device id table from the current input devices
            int[] deviceIds = InputDevice.getDeviceIds();
            int count = deviceIds.length;

            InputDevice dv;
            for(int checkIndex = 0; checkIndex < count; ++checkIndex) {
               int id = deviceIds[checkIndex];
               // getDevice can return null for an id that vanished after getDeviceIds; such ids
               // are skipped.
               if((dv = InputDevice.getDevice(id)) != null) {
                  // Devices that share a name keep only the id seen last, because put overwrites.
                  iterMap.put(dv.getName(), Integer.valueOf(id));
               }
            }

            deviceIdsNameChecker.deviceIdsByName.clear();
            deviceIdsNameChecker.deviceIdsByName.putAll(iterMap);
         }
      }
   }
}
