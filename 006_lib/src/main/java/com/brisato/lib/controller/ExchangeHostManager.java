package com.brisato.lib.controller;

import java.util.List;

/**
 * Host side of data exchange: lists remote clients and sends custom bytes to one client or to all.
 */
public interface ExchangeHostManager {
   List getRemoteClientList();

   void setEnableClient(ExchangeUnit client, boolean enable);

   void sendCustomData(ExchangeUnit client, byte[] data);

   void broadcastCustomData(byte[] data);

   void setCustomDataListener(OnCustomDataListener listener);

   boolean isSelfClient(ExchangeUnit client);

   void checkExchangeService();

   void updateInfo(String info);

   FeedbackListener getExchangeFeedbackService();

   void checkServiceAlive();
}
