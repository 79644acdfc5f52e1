package com.brisato.lib.controller;

import com.brisato.lib.spec.BrainEvent;

/**
 * Per-type sensor event accessors, each selected by an id.
 */
public interface SensorStateService {
	public MotionSenseEvent getMotionSenseState(int id);

	public AccEvent getAccEvent(int id);

	public GyroEvent getGyroEvent(int id);

	public PoseEvent getPoseEvent(int id);

	public BrainEvent getBrainEvent(int id);
	
	public MouseEvent getMouseEvent(int id);

	public BodyEvent getBodyEvent(int id);
}
