package com.brisato.lib.vr.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.brisato.lib.vr.NVRUtils;

public final class CameraSurface 
{
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private float[] cameraView;
	private QuadRenderer quadRenderer;
	private boolean active = false;
	private boolean ready = false;
	private float renderWidth = 100;
	private float renderHeight = 100;
	private boolean paused = false;
	private int textureId;
	
	private float depthOffset = -2f;
	
	public CameraSurface()
	{
		cameraView = new float[16];
	}
	
	public final void init(Context context)
	{
		MatrixStack.reset();
		MatrixStack.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);

		quadRenderer = new QuadRenderer(context, 1, 1, true);

    	textureId = NVRUtils.createOESTextureID();
    	
    	surfaceTexture = new SurfaceTexture(textureId);
    	surface = new Surface(surfaceTexture);
	}
	
	public final void release()
	{
		active = false;
		paused = false;
		ready = false;
		if (surfaceTexture != null)
			surfaceTexture.release();
		if (surface != null)
			surface.release();
	}
}
