/*
 * Turns one player's raw controller key events into presses and releases of key combinations, and
 * otherwise passes them on as single keys. handleKeyEvent records each key's state and time in
 * 256-entry arrays indexed by key code. It then asks the ICombKeyManager which combinations
 * include that key, and keeps a ComboKeyState per combination so that each combination's press and
 * release go out once. The same manager receives all output: combination keys, cancelled single
 * keys, and immediate or delayed single keys. resetStaleKeys, enable and disable maintain the key
 * arrays, and enable and disable also forget every active combination.
 */
package com.brisato.lib.controller;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ComboKeyHandler {
   private int playerOrder = -1;
   /**
    * Indexed by key code, so key codes must lie in 0 to 255; 1 means released and any other value
    * counts as held.
    */
   private int[] keyStates = new int[256];
   /**
    * Time in milliseconds of the last event for each key code, read by resetStaleKeys.
    */
   private long[] keyTimes = new long[256];
   /**
    * ComboKeyState per combination, keyed by the combination's token; this is what stops a
    * combination that is still held from being sent again.
    */
   private Map comboStates = new Hashtable();
   private ICombKeyManager combKeyManager;
   private boolean enabled = false;

   public ComboKeyHandler(int playerOrder, ICombKeyManager combKeyManager) {
      Arrays.fill(this.keyStates, 1);
      Arrays.fill(this.keyTimes, 0L);
      this.playerOrder = playerOrder;
      this.combKeyManager = combKeyManager;
      this.enabled = true;
   }

   public final boolean isEnable() {
      return this.enabled;
   }

   public final void resetStaleKeys() {
      for(int i = 0; i < this.keyStates.length; ++i) {
         // A key still held 15000 ms after its last event is forced back to released, so a missed
         // release cannot leave it held forever; e.g. a press recorded at t=1000 is reset by the
         // first call after t=16000.
         if(this.keyStates[i] != 1 && System.currentTimeMillis() - this.keyTimes[i] > 15000L) {
            GlobalLog.e("RESET KEYSTATE: " + this.keyStates[i]);
            this.keyStates[i] = 1;
         }
      }

   }

   public final void handleKeyEvent(ControllerKeyEvent event) {
      if(this.enabled) {
         boolean handled = false;
         // Only this handler's player's keys are recorded and matched against combinations; other
         // players' events go out as single keys.
         if(event.getPlayerOrder() == this.playerOrder) {
            this.keyStates[event.getKeyCode()] = event.getAction();
            this.keyTimes[event.getKeyCode()] = System.currentTimeMillis();
            List combKeyList;
            if((combKeyList = this.combKeyManager.getCombKeyList(event.getKeyCode())) != null && combKeyList.size() != 0) {
               Iterator iterator = combKeyList.iterator();
               boolean comboResult = false;
               boolean resolved = false;

               // The first combination whose keys are all held and which is not yet active gets
               // pressed. The first active combination that is no longer fully held gets released.
               // Either case ends the loop.
               while(iterator.hasNext()) {
                  CombKeyService.CombKey combKey = (CombKeyService.CombKey)iterator.next();
                  ComboKeyState state = (ComboKeyState)this.comboStates.get(combKey.token);
                  // true only when every key of the combination is currently held
                  boolean allPressed = false;
                  if(combKey != null) {
                     allPressed = true;
                     int[] combKeys = combKey.getCombKeys();
                     int length = combKeys.length;

                     for(int i = 0; i < length; ++i) {
                        int keyCode = combKeys[i];
                        if(this.keyStates[keyCode] == 1) {
                           allPressed = false;
                           break;
                        }
                     }
                  }

                  if(allPressed) {
                     if(state == null) {
                        state = new ComboKeyState();
                        state.pressed = true;
                        this.comboStates.put(combKey.token, state);
                     } else if(state.pressed == true) {
                        // Already active, so it is skipped and its press is not resent while the
                        // keys stay down.
                        continue;
                     }

                     state.pressed = true;
                     int[] combKeys = combKey.getCombKeys();
                     int length = combKeys.length;

                     // Every key of the combination is cancelled as a single key before the
                     // combination press (action 0) is sent.
                     for(int i = 0; i < length; ++i) {
                        int keyCode = combKeys[i];
                        this.combKeyManager.cancelSingleKey(this.playerOrder, keyCode);
                     }

                     // Remembers which key completed the combination, so that the release of that
                     // key can be swallowed later.
                     state.triggerKeyCode = event.getKeyCode();
                     this.combKeyManager.sendCombKey(this.playerOrder, 0, combKey);
                     comboResult = true;
                     resolved = true;
                     break;
                  }

                  if(state != null && state.pressed == true) {
                     state.pressed = false;
                     this.combKeyManager.sendCombKey(this.playerOrder, 1, combKey);
                     // Releasing the trigger key sends only the combination release. Releasing any
                     // other key of the combination leaves handled false, so that key also goes
                     // out as a single key below.
                     if(event.getKeyCode() == state.triggerKeyCode) {
                        state.triggerKeyCode = 0;
                        comboResult = true;
                        resolved = true;
                        break;
                     }

                     state.triggerKeyCode = 0;
                     comboResult = false;
                     resolved = true;
                     break;
                  }
               }

               if(resolved) {
                  handled = comboResult;
               } else {
                  // The key belongs to some combination but no combination changed state, so the
                  // key is passed on delayed and is not sent again below.
                  this.combKeyManager.sendDelayedSingleKey(event);
                  handled = true;
               }
            }
         }

         if(!handled) {
            this.combKeyManager.sendSingleKey(event);
         }

      }
   }

   /**
    * Keeps a reference to the caller's array, so later writes from either side are shared; null or
    * arrays shorter than 256 are ignored.
    */
   public final void setKeyStates(int[] states) {
      if(states != null && states.length >= 256) {
         this.keyStates = states;
      }

   }

   /**
    * disable and enable differ only in the flag they set; both reset every key to released and
    * clear the combination states.
    */
   public final void disable() {
      this.enabled = false;
      Arrays.fill(this.keyStates, 1);
      Arrays.fill(this.keyTimes, 0L);
      this.comboStates.clear();
   }

   public final void enable() {
      this.enabled = true;
      Arrays.fill(this.keyStates, 1);
      Arrays.fill(this.keyTimes, 0L);
      this.comboStates.clear();
   }
}
