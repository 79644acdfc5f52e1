package com.brisato.lib.controller;

/**
 * Defers handleFullScreenMode to whichever thread runs this Runnable.
 */
final class ControllerServiceImpl$9 implements Runnable {
   private ControllerServiceImpl service;
   ControllerServiceImpl$9(ControllerServiceImpl service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.handleFullScreenMode();
   }
}
