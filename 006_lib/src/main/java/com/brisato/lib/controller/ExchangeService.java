package com.brisato.lib.controller;

import com.brisato.lib.spec.SpecEvent;

/**
 * Client side of exchange: picks a target client, then forwards controller, sensor, pose, spec and
 * hand events.
 */
public interface ExchangeService {
   void refreshExchangeClientList(OnExchangeListListener listener, long timeout);

   /**
    * Same as the timeout overload, but with no timeout given.
    */
   void refreshExchangeClientList(OnExchangeListListener listener);

   void refreshAllInOneClientList(OnExchangeListListener listener, long timeout);

   boolean setTargetClient(ExchangeUnit client);

   /**
    * The target can be given as a known ExchangeUnit or by address and port.
    */
   boolean setTargetClient(String address, int port);

   void setOnExchangeStateListener(OnExchangeStateListener listener);

   void setPlayer(int player);

   int getPlayer();

   void setEnableRelayController(boolean enable);

   boolean isEnableRelayController();

   ExchangeUnit getCurrentClient();

   void setFeedbackListener(OnExchangeFeedbackListener listener);

   void destroyService();

   void setEnable(boolean enable);

   void sendCustomData(byte[] data);

   void setCustomDataListener(OnCustomDataListener listener);

   void sendControllerKeyEvent(ControllerKeyEvent event);

   void sendStickEvent(StickEvent event);

   void sendAccEvent(AccEvent event);

   void sendGyroEvent(GyroEvent event);

   void sendPoseEvent(PoseEvent event);

   void sendSpecEvent(SpecEvent event);

   void sendSkeletonHand(SkeletonHand event);
}
