/*
 * Holds whether one key combination is active and which key code completed it.
 */
package com.brisato.lib.controller;

final class ComboKeyState {
   boolean pressed = false;
   int triggerKeyCode = 0;
}
