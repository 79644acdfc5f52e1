package com.brisato.lib.controller;

import com.brisato.lib.feedback.FeedbackData;
import com.brisato.lib.feedback.FeedbackEventData;
import com.brisato.lib.feedback.FeedbackMotorData;

/**
 * Feedback the exchange target sends back for this client's player.
 */
public interface OnExchangeFeedbackListener {
    public void onRevFeedbackData(ExchangeUnit unit, FeedbackData data);

    public void onFeedbackEventStart(ExchangeUnit unit, FeedbackEventData data);

    public void onFeedbackEventEnd(ExchangeUnit unit, FeedbackEventData data);

    public void onFeedbackMotor(ExchangeUnit unit, FeedbackMotorData data);
}
