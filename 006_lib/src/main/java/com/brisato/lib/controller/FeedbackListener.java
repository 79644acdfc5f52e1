package com.brisato.lib.controller;

import com.brisato.lib.feedback.FeedbackData;
import com.brisato.lib.feedback.FeedbackEventData;
import com.brisato.lib.feedback.FeedbackMotorData;

/**
 * 震动反馈
 */
public interface FeedbackListener {
    /**
     * 震动反馈
     * @param fd 反馈数据
     */
    public void onFeedback(FeedbackData fd);

    /**
     * 事件反馈
     *
     * @param fe 反馈数据
     */
    public void onFeedbackEvent(FeedbackEventData fe);

    /**
     * 事件反馈结束
     *
     * @param fe 反馈数据
     */
    public void onFeedbackEventEnd(FeedbackEventData fe);

    /**
     *  马达震动反馈数据
     *
     * @param fd 反馈数据
     */
    public void onMotorFeedback(FeedbackMotorData fd);
}
