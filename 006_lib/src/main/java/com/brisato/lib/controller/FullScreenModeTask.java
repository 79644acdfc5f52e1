package com.brisato.lib.controller;

/**
 * Defers handleFullScreenMode to whichever thread runs this Runnable.
 */
final class FullScreenModeTask implements Runnable {
   private ControllerServiceImpl service;
   FullScreenModeTask(ControllerServiceImpl service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.handleFullScreenMode();
   }
}
