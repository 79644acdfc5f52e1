/*
 * Keeps a registry of external game controllers in step with Android's input devices and turns
 * their key and motion events into key, stick, mouse and cursor actions for the controller
 * service. Devices are found by syncInputDevices, which runs after InitTask (started by
 * startDeviceSetup) and is driven by InputDeviceMonitor on Android 16 and above, or by the
 * DevicePoller thread below that. handleExternalInput finds a device's key map and player order,
 * then passes key events through that map and into the back-key and input-mode handling, and
 * motion events into hat, trigger, stick and mouse handling. Hat directions and the two analog
 * triggers become synthetic key presses, so the last pressed hat key and trigger states are kept
 * per device id to send the matching release later. What is finally sent depends on
 * service.inputMode and on whether the service is enabled.
 */
package com.brisato.lib.controller;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.BTDevice;
import com.brisato.lib.BTUtil;
import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.utils.ControllerKeyMapManager;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class InputEventHandler {
   /**
    * When true, every back press also sends key 109 as a second key, or key 4 when the service's
    * back key is itself 109.
    */
   private boolean altKeyMode;
   /**
    * When true, key 4 is not forwarded at all: handleKeyEvent reports it unhandled, after queuing
    * a delayed 109 if altKeyMode is on.
    */
   private boolean backIntercept;
   /**
    * Lets events whose device id is outside 1..65534, or that come on Android below 12, still be
    * matched against an InputDevice.
    */
   private boolean acceptUnknownDevices;
   ControllerServiceImpl service;
   /**
    * Filled by syncInputDevices with each device's name and latest id; a second device with the
    * same name overwrites the first entry.
    */
   Map deviceIdsByName;
   /**
    * Last hat key pressed per device id; SparseIntArray returns 0 for absent ids, which here means
    * no hat key is held.
    */
   private SparseIntArray hatKeyByDevice;
   /**
    * Holds an int[2] per device id: index 0 is the state of axis 23 (sent as key 104), index 1 is
    * axis 22 (key 105); 0 means pressed and 1 released.
    */
   private SparseArray stickStatesByDevice;
   /**
    * Fallback key map used when no device-specific info is found; InitTask adds pairs from the
    * keymap file to it.
    */
   ControllerDeviceInfo defaultDeviceInfo;
   InputDeviceMonitor inputDeviceMonitor;
   private DeviceRegistry deviceManager;
   private DevicePoller devicePoller;

   /**
    * Both maps are set to null and then replaced by fresh instances, so they are never null once
    * the constructor returns. On Android 16 and above InputDeviceMonitor gets this handler; below
    * that, DevicePoller starts at once but only syncs after the service reports ready.
    */
   InputEventHandler(ControllerServiceImpl service) {
      this.altKeyMode = false;
      this.deviceIdsByName = new Hashtable();
      this.backIntercept = false;
      this.hatKeyByDevice = null;
      this.stickStatesByDevice = null;
      this.defaultDeviceInfo = null;
      this.acceptUnknownDevices = false;
      this.service = service;
      this.deviceManager = DeviceRegistry.getInstance();
      this.hatKeyByDevice = new SparseIntArray();
      this.stickStatesByDevice = new SparseArray();
      this.defaultDeviceInfo = ControllerDeviceInfo.getGoogleDeviceInfo();
      if(BTUtil.getAndroidVersion() >= 16) {
         this.inputDeviceMonitor = new InputDeviceMonitor(service, this);
      } else {
         this.devicePoller = new DevicePoller();
         this.devicePoller.start();
      }

   }

   public final void setAltKeyMode(boolean enable) {
      this.altKeyMode = enable;
   }

   public final void setBackIntercept(boolean back) {
      this.backIntercept = back;
   }

   /**
    * This does nothing while the service is not ready or is paused. First it registers input
    * devices that are not yet known and refreshes info for known non-Brisato ones. Then it drops
    * general devices whose input device has gone.
    */
   final void syncInputDevices() {
      if(this.service != null && (!this.service.serviceReady || this.service.isPaused())) {
         return;
      }

      // Each pass records names, then refreshes or adds the present devices, then removes
      // registered general devices whose InputDevice has disappeared.
      int[] ids = InputDevice.getDeviceIds();
      if(ids != null) {
         for(int i = 0; i < ids.length; ++i) {
            int id = ids[i];
            InputDevice dev = InputDevice.getDevice(id);
            if(dev != null) {
               this.deviceIdsByName.put(dev.getName(), Integer.valueOf(dev.getId()));
            }

            // exists is set only for an already registered non-Brisato device; its info is
            // refreshed without a state-change callback, and if no info resolves it keeps its old
            // info. A Brisato device registered under the same id falls through to the add path
            // below.
            boolean exists = false;
            InputDevice existingInput = InputDevice.getDevice(id);
            if(existingInput != null) {
               GeneralDevice existing = DeviceRegistry.getDeviceById(id);
               if(existing != null && !DeviceRegistry.isBrisatoDevice(existing)) {
                  GlobalLog.w("EXIST DEVICE: " + id);
                  exists = true;
                  ControllerDeviceInfo info = this.resolveDeviceInfo(existingInput, true);
                  if(info != null) {
                     existing.setDeviceInfo(info);
                     this.deviceManager.addGeneralDevice(existing);
                  }
               }
            }

            if(!exists) {
               // createGeneralDevice returns null when resolveDeviceInfo finds nothing, so devices
               // without a known key map are not registered here.
               GeneralDevice device = this.createGeneralDevice(id);
               if(dev != null && device != null) {
                  GlobalLog.v("CHECK DEVICE: " + dev.getName() + " res: " + device);
               }

               if(device != null) {
                  GlobalLog.e("ADD GEN DEVICE: " + device);
                  // Adding any new general device clears the registry's default device before the
                  // new one is added.
                  DeviceRegistry.clearDefaultDevice();
                  this.deviceManager.addGeneralDevice(device);
                  this.service.onDeviceStateChanged(device);
               }
            }
         }

         Iterator iterator = DeviceRegistry.getGeneralDevices().iterator();

         while(iterator.hasNext()) {
            GeneralDevice device = (GeneralDevice)iterator.next();
            boolean exist = false;
            if(InputDevice.getDevice(device.getDeviceId()) != null) {
               exist = true;
            }

            // Brisato devices are not backed by an InputDevice, so they are never removed here.
            // Removed devices are marked disconnected with state 3.
            if(!exist && !DeviceRegistry.isBrisatoDevice(device)) {
               this.deviceManager.removeDevice(device.getDeviceId());
               device.setConnected(false);
               device.setState(3);
               this.service.onDeviceStateChanged(device);
            }
         }
      }

   }

   /**
    * Runs InitTask on a new thread, so reading the keymap file and the first sync happen off the
    * caller's thread.
    */
   public final void startDeviceSetup() {
      (new Thread(new InitTask())).start();
   }

   /**
    * Returns null when the InputDevice is gone or no device info is found; otherwise the new
    * device is marked connected, stamped with the current time and set to state 1, but not
    * registered.
    */
   private GeneralDevice createGeneralDevice(int deviceId) {
      InputDevice dev = InputDevice.getDevice(deviceId);
      GeneralDevice device = null;
      if(dev != null) {
         ControllerDeviceInfo info = this.resolveDeviceInfo(dev, true);
         if(info == null) {
            return null;
         }

         device = new GeneralDevice(dev, null);
         device.setDeviceInfo(info);
         device.setConnected(true);
         device.setConnectTime(System.currentTimeMillis());
         device.setState(1);
      }

      return device;
   }

   /**
    * Asks the service delegate with request code 27 and a bundle holding the device's id and name;
    * only the first returned bundle is used, and it counts only if its info is valid. A
    * RemoteException is printed and the result is null.
    */
   private ControllerDeviceInfo fetchServiceDeviceInfo(InputDevice dev, boolean verify) {
      if(this.service != null && this.service.serviceDelegate != null && this.service.isServiceEnable()) {
         Bundle params = new Bundle();
         params.putInt("deviceId", dev.getId());
         params.putString("deviceName", dev.getName());
         Bundle[] bundles = null;

         try {
            bundles = this.service.serviceDelegate.getServiceState2(27, params);
         } catch (RemoteException e) {
            e.printStackTrace();
         }

         if(bundles != null && bundles.length > 0) {
            ControllerDeviceInfo info = new ControllerDeviceInfo(bundles[0]);
            if(info.isValid) {
               return info;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Lookup order: when the context has no keymap file, the service delegate is asked first; if
    * that yields nothing and the recommend service is enabled, it is asked by device name;
    * otherwise, if the delegate was not yet asked, it is asked now. Example: keymap file present
    * and recommend service disabled gives one delegate query. Invalid or missing info yields null
    * when returnNullIfNotFound is true, else defaultDeviceInfo.
    */
   public final ControllerDeviceInfo resolveDeviceInfo(InputDevice dev, boolean returnNullIfNotFound) {
      if(dev == null) {
         return null;
      } else if(this.service != null) {
         boolean queriedService = false;
         ControllerDeviceInfo info = null;
         if(this.service != null && !ControllerKeyMapManager.hasKeyMapFile(this.service.getContext())) {
            info = this.fetchServiceDeviceInfo(dev, true);
            queriedService = true;
         }

         BrisatoRecomdService nrservice = this.service != null?this.service.recomdService:null;
         if(info == null && nrservice != null && nrservice.isServiceEnable()) {
            info = this.service.recomdService.getControllerInfo(dev.getName());
         } else if(!queriedService) {
            info = this.fetchServiceDeviceInfo(dev, true);
         }

         if(info != null && info.isValid) {
            return info;
         } else {
            GlobalLog.v("GET KEYMAP: " + dev.getName() + " info: " + info);
            return returnNullIfNotFound?null:this.defaultDeviceInfo;
         }
      } else {
         return returnNullIfNotFound?null:this.defaultDeviceInfo;
      }
   }

   /**
    * Returns true when the event was consumed here and false when it should go on to the system.
    * Known devices supply their stored info and player order; unknown ones are resolved,
    * registered if possible, and always treated as player 1.
    */
   public final boolean handleExternalInput(InputEvent event) {
      int metaState;
      if(event instanceof KeyEvent) {
         GlobalLog.e("GET EXTERNAL INPUT: " + event);
         metaState = ((KeyEvent)event).getMetaState();
      } else {
         metaState = 0;
         if(event instanceof MotionEvent) {
            metaState = ((MotionEvent)event).getMetaState();
         }
      }

      // this meta state marks events that Brisato injected itself
      if(metaState == 32768) {
         GlobalLog.e("EVENT IS BRISATO EVENT");
         return false;
      } else {
         ControllerDeviceInfo info = null;
         int player = 1;
         GeneralDevice knownDevice = DeviceRegistry.getDeviceById(event.getDeviceId());
         if(knownDevice != null) {
            info = knownDevice.getDeviceInfo();
            player = knownDevice.getPlayerOrder();
         }

         if(info == null) {
            // Without acceptUnknownDevices, ids of 0 or below, 65535 or above, or Android below 12
            // end handling here.
            if((event.getDeviceId() <= 0 || event.getDeviceId() >= 65535 || BTUtil.getAndroidVersion() < 12) && !this.acceptUnknownDevices) {
               GlobalLog.e("DEVICE ID IS INVALID OR BRISATO EVENT");
               return false;
            }

            InputDevice inputDevice = InputDevice.getDevice(event.getDeviceId());
            if(inputDevice == null) {
               GlobalLog.e("CANNOT FIND THE INPUT DEVICE");
               return false;
            }

            // Events from a device named exactly "Brisato Controller" are left to the system.
            if(TextUtils.equals(inputDevice.getName(), "Brisato Controller")) {
               GlobalLog.e("EVENT IS BRISATO EVENT2");
               return false;
            }

            GlobalLog.w("UNKNOWN DEVICE INPUT: " + inputDevice.getName());
            boolean isGamepad = false;
            // Both masks are checked as whole bit sets: 1025 is InputDevice.SOURCE_GAMEPAD and
            // 16777232 SOURCE_JOYSTICK, while 257 is SOURCE_KEYBOARD. Devices with neither keep
            // info null, so the handlers below return false.
            if((inputDevice.getSources() & 1025) == 1025 || (inputDevice.getSources() & 16777232) == 16777232) {
               isGamepad = true;
            }

            boolean isKeyboard = false;
            if((inputDevice.getSources() & 257) == 257) {
               isKeyboard = true;
            }

            if(isGamepad || isKeyboard) {
               GeneralDevice newDevice = this.createGeneralDevice(inputDevice.getId());
               if(this.service != null && newDevice != null) {
                  this.deviceManager.addGeneralDevice(newDevice);
                  info = newDevice.getDeviceInfo();
                  this.service.onDeviceStateChanged(newDevice);
                  GlobalLog.w("ADD GEN DEVICE0: " + inputDevice.getName());
               } else if(this.service != null && newDevice == null) {
                  if(event instanceof KeyEvent) {
                     if(!ControllerKeyEvent.isGoogleControllerSupportKeyCode(((KeyEvent)event).getKeyCode())) {
                        return false;
                     }

                     if(((KeyEvent)event).getKeyCode() == 4) {
                        return false;
                     }
                  }

                  BTDevice btDevice;
                  if((btDevice = DeviceRegistry.acquireDevice(inputDevice.getId())) != null) {
                     this.service.onDeviceStateChanged(btDevice);
                  }

                  info = DeviceRegistry.getDefaultDevice() == null?this.defaultDeviceInfo:DeviceRegistry.getDefaultDevice().getDeviceInfo();
                  GlobalLog.w("ADD DEFAULT GEN DEVICE: " + inputDevice.getName());
               }
            }

            player = 1;
         }

         // With the service disabled and keepPlayerOrder off, every device acts as player 1;
         // player 0 or below is also raised to 1.
         if(!this.service.isServiceEnable() && !this.service.keepPlayerOrder) {
            player = 1;
         }

         if(player <= 0) {
            player = 1;
         }

         // External input forces input mode 1 while the driver's system cursor is on.
         if(this.service != null && this.service.inputMode != 1 && this.service.cursorDelegate != null && this.service.cursorDelegate.isRunning()) {
            this.service.inputMode = 1;
         }

         if(event instanceof KeyEvent) {
            return this.handleKeyEvent((KeyEvent)event, info, player);
         } else if(event instanceof MotionEvent) {
            return this.handleMotionEvent((MotionEvent)event, info, player);
         } else {
            return false;
         }
      }
   }

   /**
    * The device's key map is indexed by the raw code, and 0 or a negative entry keeps the code
    * unchanged. Example: keyMap[96] = 99 sends 99 on with 96 kept as the original code; codes at
    * or beyond the map length are not handled. Code 255 is consumed without any action.
    */
   private boolean handleKeyEvent(KeyEvent event, ControllerDeviceInfo info, int player) {
      if(info == null) {
         return false;
      } else if(event == null) {
         return false;
      } else {
         int keyCode = event.getKeyCode();
         int action = event.getAction();
         if(player <= 0) {
            player = 1;
         }

         if(keyCode == 255) {
            return true;
         } else {
            InputDevice dev = InputDevice.getDevice(event.getDeviceId());
            // Headset keys are rewritten before the map lookup, so both the lookup and the
            // original code passed on use the rewritten value.
            if(isHeadsetDevice(dev)) {
               if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                  keyCode = KeyEvent.KEYCODE_BACK;
               } else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                  keyCode = KeyEvent.KEYCODE_BACK;
               } else if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                  keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
               }
            }

            int[] keyMap;
            if((keyMap = info.getKeyMap()) != null && keyCode < keyMap.length) {
               int mappedKeyCode = keyMap[keyCode] > 0?keyMap[keyCode]:keyCode;
               GlobalLog.e("handle key event1: " + keyCode + "->" + mappedKeyCode);
               return this.handleKeyEvent(action, mappedKeyCode, player, event.getDeviceId(), keyCode);
            } else {
               GlobalLog.e("Controller Key Map is NULL or beyond the length");
               return false;
            }
         }
      }
   }

   /**
    * Matches any device whose name contains "headset" in any letter case; a null device never
    * matches.
    */
   private static boolean isHeadsetDevice(InputDevice dev) {
      return dev != null && dev.getName().toLowerCase().contains("headset");
   }

   /**
    * Actions 0 to 3 (down, up, move, cancel) go through stick handling and 7, 9 and 10 (hover
    * move, enter, exit) through mouse handling; anything else is not handled. With the service
    * disabled in input mode 2, only the cursor path is tried.
    */
   private boolean handleMotionEvent(MotionEvent event, ControllerDeviceInfo info, int player) {
      if(info == null) {
         return false;
      } else if(event == null) {
         return false;
      } else if(this.service != null && this.hatKeyByDevice != null) {
         if(!this.service.isServiceEnable() && this.service.inputMode == 2) {
            GlobalLog.e("NO HANDLE MOTION EVENT DUO TO GOOGLE MODE AND NO SERVICE");
            return this.handleRightStickMotion(event);
         } else {
            int action = event.getAction();
            int hatKey = this.hatKeyByDevice.get(event.getDeviceId());
            if(action != 3 && action != 0 && action != 2 && action != 1) {
               if(action != 9 && action != 10 && action != 7) {
                  return false;
               } else if(this.service.inputMode == 2) {
                  return this.handleRightStickMotion(event);
               } else {
                  MouseEvent mouseEvent = new MouseEvent(event);
                  mouseEvent.setPlayerOrder(player);
                  if(this.service != null) {
                     this.service.dispatchMouseEvent(mouseEvent);
                  }

                  return true;
               }
            } else {
               // In input mode 2, non-hat events from device types other than 0 and 4096 are
               // converted by StickEvent and injected; the rest only drive the cursor.
               int type = info.getType();
               if(this.service.inputMode == 2) {
                  if(type != 0 && type != 4096 && !StickEvent.isHatMotionEvent(event)) {
                     StickEvent converter = new StickEvent();
                     return this.dispatchMotionEvent(converter.transMotionEvent(event, event.getDeviceId(), type), type, player);
                  } else {
                     return this.handleRightStickMotion(event);
                  }
               } else {
                  StickEvent stickEvent = new StickEvent(event, player, type);
                  // Axes 15 and 16 are the hat X and Y axes; X is checked first, so a diagonal
                  // gives left (21) or right (22) rather than up (19) or down (20). Example: hatX
                  // = -1 gives 21, sent as keyMap[21] when that is above 0, else as 21.
                  if(Math.abs(event.getAxisValue(15)) > 0.01D || Math.abs(event.getAxisValue(16)) > 0.01D) {
                     GlobalLog.e("HAT RETURN FALSE");
                     int direction = -1;
                     float hatX = event.getAxisValue(15);
                     float hatY = event.getAxisValue(16);
                     if(hatX < 0.0F) {
                        direction = 21;
                     } else if(hatX > 0.0F) {
                        direction = 22;
                     } else if(hatY < 0.0F) {
                        direction = 19;
                     } else if(hatY > 0.0F) {
                        direction = 20;
                     }

                     int keyCode = -1;
                     if(direction > 0 && info != null) {
                        int[] keyMap;
                        if((keyMap = info.getKeyMap()) != null && direction < keyMap.length) {
                           if(keyMap[direction] > 0) {
                              keyCode = keyMap[direction];
                           } else {
                              keyCode = direction;
                           }
                        } else {
                           GlobalLog.e("Controller Key Map is NULL or beyond the length");
                        }
                     }

                     if(keyCode > 0) {
                        GlobalLog.e("HAT KEY: " + keyCode);
                        // Moving to another direction releases the stored key before pressing the
                        // new one; holding the same direction sends another down on each event.
                        if(keyCode != hatKey && hatKey > 0) {
                           this.handleKeyEvent(1, hatKey, player, event.getDeviceId(), 0);
                        }

                        this.handleKeyEvent(0, keyCode, player, event.getDeviceId(), 0);
                        this.hatKeyByDevice.put(event.getDeviceId(), keyCode);
                     }
                  } else if(hatKey > 0) {
                     this.handleKeyEvent(1, hatKey, player, event.getDeviceId(), 0);
                     this.hatKeyByDevice.delete(event.getDeviceId());
                  }

                  int triggerAction;
                  // A trigger counts as pressed above 0.75 and a key is sent only when its state
                  // changes. Example: 0.8 after 0.5 sends a down for key 104. A device's first
                  // event only creates the [1, 1] array and records the state, without sending a
                  // key.
                  int[] triggerStates = (int[])this.stickStatesByDevice.get(event.getDeviceId());
                  float triggerValue = event.getAxisValue(23);
                  if(triggerValue > 0.75D) {
                     triggerAction = 0;
                  } else {
                     triggerAction = 1;
                  }

                  if(triggerStates != null && triggerStates.length > 1) {
                     if(triggerStates[0] != triggerAction) {
                        this.handleKeyEvent(triggerAction, 104, player, event.getDeviceId(), 0);
                     }
                  } else {
                     triggerStates = new int[2];
                     Arrays.fill(triggerStates, 1);
                  }

                  triggerStates[0] = triggerAction;
                  triggerValue = event.getAxisValue(22);
                  if(triggerValue > 0.75D) {
                     triggerAction = 0;
                  } else {
                     triggerAction = 1;
                  }

                  if(triggerStates != null && triggerStates.length > 1) {
                     if(triggerStates[1] != triggerAction) {
                        this.handleKeyEvent(triggerAction, 105, player, event.getDeviceId(), 0);
                     }
                  } else {
                     triggerStates = new int[2];
                     Arrays.fill(triggerStates, 1);
                  }

                  triggerStates[1] = triggerAction;
                  this.stickStatesByDevice.put(event.getDeviceId(), triggerStates);
                  // The stick event is dispatched to the service and also sent as command 30 when
                  // the service is enabled; in input mode 3 the converted event is injected as
                  // well, except for device type 0, which goes to the cursor path.
                  if(this.service != null) {
                     this.service.dispatchStickEvents(true, new StickEvent[]{stickEvent});
                     this.sendInputEventToService(stickEvent.motionEvent, type, stickEvent.getPlayerOrder());
                  }

                  if(this.service.inputMode == 3) {
                     if(type == 0) {
                        return this.handleRightStickMotion(event);
                     }

                     StickEvent converter = new StickEvent();
                     this.dispatchMotionEvent(converter.transMotionEvent(event, event.getDeviceId(), type), type, player);
                  }

                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * The cursor gets the event first; if it declines, the event is forwarded as player 1 when
    * forwarding is on, injected with no delay and sent as command 30.
    */
   private boolean dispatchMotionEvent(MotionEvent event, int transFlag, int player) {
      if(this.service == null) {
         return false;
      } else if(this.handleRightStickMotion(event)) {
         return true;
      } else {
         if(this.service.eventForwarder != null && this.service.eventForwarder.enabled) {
            StickEvent stickEvent = new StickEvent(event, 1, 0);
            this.service.eventForwarder.sendStickEvent(stickEvent);
         }

         this.service.injectMotionEvent(event, 0);
         this.sendInputEventToService(event, transFlag, player);
         return true;
      }
   }

   /**
    * Axes 11 and 14 are the right stick; moving either beyond 0.05 while the cursor is shown turns
    * on mouse mode. With the cursor disabled and no mouse mode the event is left unhandled;
    * otherwise the cursor handler's answer is returned.
    */
   private boolean handleRightStickMotion(MotionEvent event) {
      if(Build.VERSION.SDK_INT < 12) {
         return false;
      } else {
         boolean isMouseMode = false;
         if(this.service.cursorManager != null && this.service.cursorManager.isCursorShow() && (Math.abs(event.getAxisValue(11)) > 0.05D || Math.abs(event.getAxisValue(14)) > 0.05D)) {
            isMouseMode = true;
         }

         if(!this.service.cursorEnabled && !isMouseMode) {
            return false;
         } else {
            StickEvent stickEvent = new StickEvent(event, 1, 0);
            stickEvent.setRightStickState(isMouseMode);
            return this.service.handleCursorStickEvent(stickEvent)?true:false;
         }
      }
   }

   /**
    * Forwards the key as player 1 to the event forwarder and key listener before any interception.
    * The key is then mapped by the service's keyMapping, falling back to remapKeyCode, with an
    * optional second key from extraKeyMap. Example: keyCode 96 with no mapping becomes 100, which
    * differs from gkeyCode 96, so 100 is injected and true returned.
    */
   private boolean dispatchControllerKey(int keyCode, int action, int deviceId, int gkeyCode) {
      if(this.service == null) {
         return false;
      } else {
         int defKeyCode = -1;
         int backupKeyCode = -1;
         ControllerKeyEvent event2 = new ControllerKeyEvent(action, keyCode, 1);
         if(this.service.eventForwarder != null && this.service.eventForwarder.enabled) {
            this.service.eventForwarder.sendControllerKeyEvent(event2);
         }

         if(this.service.keyEventListener != null) {
            this.service.keyEventListener.onKeyEvent(event2);
         }

         if(this.service.interceptKey(keyCode, 1)) {
            return true;
         } else if(this.service.cursorEnabled && this.service.handleCursorKeyEvent(event2)) {
            return true;
         } else {
            // Enter, centre and back keep their original framework code, so the Brisato mapping is
            // skipped for them.
            if(gkeyCode == 66 || gkeyCode == 23 || gkeyCode == 4) {
               keyCode = gkeyCode;
            }

            if(this.service.keyMapping.keyMap != null && keyCode >= 0 && keyCode < this.service.keyMapping.keyMap.length) {
               if(this.service.keyMapping.keyMap[keyCode] > 0) {
                  defKeyCode = this.service.keyMapping.keyMap[keyCode];
               }

               if(this.service.keyMapping.extraKeyMap != null) {
                  backupKeyCode = this.service.keyMapping.extraKeyMap[keyCode];
               }
            }

            if(defKeyCode <= 0) {
               defKeyCode = remapKeyCode(keyCode);
            }

            // gkeyCode 0 marks keys made from hat or trigger motion, which have no original event,
            // so they are always injected.
            if(gkeyCode != defKeyCode || gkeyCode == 0) {
               GlobalLog.e("handle key event2: " + keyCode + "->" + defKeyCode);
               this.sendKeyEventRaw(action, defKeyCode, deviceId, 0);
               if(backupKeyCode > 0) {
                  this.sendKeyEventRaw(action, backupKeyCode, deviceId, 0);
               }

               return true;
            } else {
               GlobalLog.e("handle key event return false");
               InputDevice dev = InputDevice.getDevice(deviceId);
               if(isHeadsetDevice(dev)) {
                  this.sendKeyEventRaw(action, keyCode, deviceId, 0);
                  return true;
               } else {
                  if(backupKeyCode > 0) {
                     this.sendKeyEventRaw(action, backupKeyCode, deviceId, 0);
                  }

                  return false;
               }
            }
         }
      }
   }

   /**
    * Sends command 29 with action, key code and player, only while the service is enabled.
    */
   private void sendKeyAction(int action, int keyCode, int player) {
      if(this.service.isServiceEnable()) {
         CtrlCommand cmd = new CtrlCommand(29);
         cmd.setInt("action", action);
         cmd.setInt("keycode", keyCode);
         cmd.setInt("player", player);
         this.service.sendCommand(cmd);
      }

   }

   /**
    * Keys 4 and 109 both take the back path, which sends service.backKeyCode, while other keys
    * depend on service.inputMode.
    */
   private boolean handleKeyEvent(final int action, int keyCode, final int player, final int deviceId, int gkeyCode) {
      if(this.service == null) {
         return false;
      } else {
         int backResult = -1;
         if(this.service != null && (keyCode == 4 || keyCode == 109)) {
            if(keyCode == 4 && this.backIntercept) {
               if(this.altKeyMode) {
                  // The extra 109 goes out on the service's work thread after 100 ms, through the
                  // Brisato dispatch in input mode 1 and as an injected event with 150 ms delay
                  // otherwise.
                  this.service.runOnWorkThread(new Runnable() {
                     @Override
                     public final void run() {
                        if(InputEventHandler.this.service.inputMode == 1) {
                           InputEventHandler.this.sendKeyEvent(action, 109, player, 0);
                        } else {
                           InputEventHandler.this.sendKeyEventRaw(action, 109, deviceId, 150);
                        }

                     }
                  }, 100L);
               }

               backResult = 0;
            } else {
               int backKeyCode = this.service.backKeyCode;
               // altKeyCode takes over 4 when the back key is already 109. Example: backKeyCode
               // 109 with altKeyMode sends 109 and then 4.
               int altKeyCode = this.altKeyMode?109:-1;
               if(altKeyCode == backKeyCode) {
                  altKeyCode = 4;
               }

               // In input mode 1, codes other than 4 go through the Brisato key dispatch, while 4
               // is injected as a framework event; other modes inject both. The second key uses a
               // 150 ms delay.
               if(this.service.inputMode == 1) {
                  if(backKeyCode != 4) {
                     this.sendKeyEvent(action, backKeyCode, player, 0);
                  } else {
                     this.sendKeyEventRaw(action, backKeyCode, deviceId, 0);
                  }

                  if(altKeyCode > 0 && altKeyCode != backKeyCode) {
                     if(altKeyCode != 4) {
                        this.sendKeyEvent(action, altKeyCode, player, 0);
                     } else {
                        this.sendKeyEventRaw(action, altKeyCode, deviceId, 150);
                     }
                  }
               } else {
                  this.sendKeyEventRaw(action, backKeyCode, deviceId, 0);
                  if(altKeyCode > 0 && altKeyCode != backKeyCode) {
                     this.sendKeyEventRaw(action, altKeyCode, deviceId, 150);
                  }
               }

               backResult = 1;
            }
         }

         if(backResult == 1) {
            return true;
         } else if(backResult == 0) {
            // Input mode 2 relies on dispatchControllerKey for the result. Mode 3 calls it too,
            // but goes on to the Brisato key path and ignores its result.
            return false;
         } else if(this.service.inputMode == 2) {
            this.sendKeyAction(action, keyCode, player);
            return this.dispatchControllerKey(keyCode, action, deviceId, gkeyCode);
         } else {
            // Input mode 3 also runs the controller-key path. Codes the Brisato controller does
            // not support are then left unhandled; 110 is reported only by command, and 23 is sent
            // as the service's enterKeyCode.
            if(this.service.inputMode == 3) {
               this.sendKeyAction(action, keyCode, player);
               this.dispatchControllerKey(keyCode, action, deviceId, gkeyCode);
            }

            if(keyCode == 110) {
               keyCode = 110;
            }

            if(!ControllerKeyEvent.isBrisatoControllerSupportKeyCode(keyCode)) {
               GlobalLog.e("NOT BRISATO SUPPORT KEY CODE: " + keyCode);
               return false;
            } else {
               if(keyCode != 110) {
                  if(keyCode == 23) {
                     keyCode = this.service.enterKeyCode;
                  }

                  this.sendKeyEvent(action, keyCode, player, 0);
               }

               this.sendKeyAction(action, keyCode, player);
               return true;
            }
         }
      }
   }

   /**
    * Wraps the key in a ControllerKeyEvent for the service's key dispatch with delay 0, regardless
    * of delayMs.
    */
   final void sendKeyEvent(int action, int keyCode, int player, int delayMs) {
      ControllerKeyEvent keyEvent = new ControllerKeyEvent(action, keyCode, player);
      GlobalLog.e("PREPARE SEND KEY EVENT: " + keyEvent);
      ControllerKeyEvent[] events = new ControllerKeyEvent[]{keyEvent};
      if(this.service != null) {
         this.service.dispatchKeyEvents(true, events, 0);
      }

   }

   /**
    * Builds a framework KeyEvent that carries the source device id and asks the service to inject
    * it after delayMs.
    */
   final void sendKeyEventRaw(int action, int keyCode, int deviceId, int delayMs) {
      if(this.service != null) {
         KeyEvent event = ControllerKeyEvent.getKeyEvent2(action, keyCode, deviceId);
         this.service.injectKeyEvent(event, delayMs);
      }

   }

   /**
    * Sends the motion event with its type and player as command 30, only while the service is
    * enabled.
    */
   private void sendInputEventToService(MotionEvent event, int transFlag, int player) {
      if(this.service.isServiceEnable()) {
         CtrlCommand cmd = new CtrlCommand(30);
         cmd.setInputEvent(event);
         cmd.setInt("transFlag", transFlag);
         cmd.setInt("player", player);
         this.service.sendCommand(cmd);
      }

   }

   /**
    * Swaps among three codes: 96 becomes 100, 98 becomes 99 and 99 becomes 96; every other code,
    * 100 included, is returned unchanged.
    */
   public static int remapKeyCode(int keyCode) {
      switch(keyCode) {
      case 96:
         keyCode = 100;
         break;
      case 98:
         keyCode = 99;
         break;
      case 99:
         keyCode = 96;
      }

      return keyCode;
   }

   /**
    * Only ids starting with "gen" are looked up, and false is returned unless the device found is
    * a GeneralDevice.
    */
   public final boolean setGenDevicePlayerOrder(String id, int player) {
      if(id != null && id.startsWith("gen")) {
         BTDevice device = this.deviceManager.getDeviceByAddr(id);
         GeneralDevice genDevice = null;
         if(device instanceof GeneralDevice) {
            genDevice = (GeneralDevice)device;
         } else {
            GlobalLog.e("why find gen device but get a btdevice");
         }

         if(genDevice != null) {
            genDevice.setPlayerOrder(player);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Writes each registered general device to the verbose log.
    */
   public final void logGeneralDevices() {
      List devs;
      if((devs = DeviceRegistry.getGeneralDevices()) != null) {
         Iterator iterator = devs.iterator();

         while(iterator.hasNext()) {
            GeneralDevice dev = (GeneralDevice)iterator.next();
            GlobalLog.v("TEST PRINT EX GEN DEVICE: " + dev);
         }
      }

   }

   public final void setAcceptUnknownDevices(boolean accept) {
      this.acceptUnknownDevices = accept;
   }

   /**
    * Runs until the service reference becomes null, syncing every 5 seconds once the service is
    * ready and checking every 10 seconds before that; an interrupt is printed and the loop goes
    * on.
    */
   final class DevicePoller extends Thread {
      private InputEventHandler owner;

      DevicePoller() {
         this.owner = InputEventHandler.this;
      }

      public final void run() {
         while(this.owner.service != null) {
            if(this.owner.service.serviceReady) {
               this.owner.syncInputDevices();

               try {
                  this.sleep(5000L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            } else {
               try {
                  this.sleep(10000L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }

      }
   }

   final class InitTask implements Runnable {
      private InputEventHandler owner;

      InitTask() {
         this.owner = InputEventHandler.this;
      }

      /**
       * Needs the service context; skipped entirely without it. Positive entries from the
       * controller keymap file are added to defaultDeviceInfo as code pairs, then that info is
       * registered as the registry's default before the first device sync, so the sync can already
       * fall back to it.
       */
      public final void run() {
         if(this.owner.service != null && this.owner.service.getContext() != null) {
            if(this.owner.defaultDeviceInfo == null) {
               this.owner.defaultDeviceInfo = ControllerDeviceInfo.getGoogleDeviceInfo();
            }

            int[] km;
            if((km = KeymapLoader.loadControllerKeymap(this.owner.service.getContext())) != null) {
               for(int i = 0; i < km.length; ++i) {
                  if(km[i] > 0) {
                     this.owner.defaultDeviceInfo.addKeyPair(i, km[i]);
                     GlobalLog.v("add default pair from controller.xml : " + i + "->" + km[i]);
                  }
               }
            }

            DeviceRegistry.setDeviceInfo(this.owner.defaultDeviceInfo);
            this.owner.syncInputDevices();
         }
      }
   }
}
