package com.brisato.lib.vr.model;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;

/**
 * A flat UI layer shown in the scene: content drawn into its Surface appears on a quad placed
 * depthOffset in front of the head.
 */
public final class BrisatoVRUILayer
{
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private float[] cameraView;
	private BrisatoTextureRect quadRenderer;
	private boolean active = false;
	private boolean ready = false;
	private int textureId;
	
	private float depthOffset = -2f;
	
	public BrisatoVRUILayer()
	{
		cameraView = new float[16];
	}
	
	public final void init(Context context)
	{
		BrisatoMatrixState.setInitStack();
		BrisatoMatrixState.setCamera(0, 0, 0, 0, 0, -1, 0, 1, 0);

		quadRenderer = new BrisatoTextureRect(1, 1, true);

    	textureId = NVRUtils.createOESTextureID();
    	
    	surfaceTexture = new SurfaceTexture(textureId);
    	surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture st) {
				ready = true;
			}
		});
    	surface = new Surface(surfaceTexture);
    	active = true;
	}

	/**
	 * Keeps the head pose of the frame; the layer stays fixed in the scene while the head turns.
	 * Takes the newest content of the surface once a frame, so both eyes show the same.
	 */
	public final void onHeadInfo(HeadInfo headInfo)
	{
		System.arraycopy(headInfo.getHeadView(), 0, cameraView, 0, 16);
		if (active && ready)
			surfaceTexture.updateTexImage();
	}

	/**
	 * Draws the content taken in onHeadInfo for one eye, on the GL thread. Nothing is drawn
	 * before the first frame has reached the surface.
	 */
	public final void onDrawVRUI(NVREye eye)
	{
		if (!active || !ready)
			return;
		BrisatoMatrixState.setProjectFrustum(eye.getPerspectiveMatrix());
		BrisatoMatrixState.copyMVMatrix(cameraView);
		BrisatoMatrixState.pushMatrix();
		BrisatoMatrixState.translate(0, 0, depthOffset);
		quadRenderer.drawSelf(textureId, true, false);
		BrisatoMatrixState.popMatrix();
	}
	
	public final void dispose()
	{
		active = false;
		ready = false;
		if (surfaceTexture != null)
			surfaceTexture.release();
		if (surface != null)
			surface.release();
	}
}
