package com.brisato.lib.controller;

/**
 * Defers resetCurrentApp to whichever thread runs this Runnable.
 */
final class ControllerServiceImpl$8 implements Runnable {
   private ControllerServiceImpl service;
   ControllerServiceImpl$8(ControllerServiceImpl service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.resetCurrentApp();
   }
}
