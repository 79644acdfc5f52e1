package com.brisato.lib.controller;

/**
 * Defers resetCurrentApp to whichever thread runs this Runnable.
 */
final class ResetCurrentAppTask implements Runnable {
   private ControllerServiceImpl service;
   ResetCurrentAppTask(ControllerServiceImpl service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.resetCurrentApp();
   }
}
