package com.brisato.lib.controller;

/**
 * Hand skeleton events.
 */
public interface OnSkeletonHandListener {
    public void onSkeletonHand(SkeletonHand hand);
}
