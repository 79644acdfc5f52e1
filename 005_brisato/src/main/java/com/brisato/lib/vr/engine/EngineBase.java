/*
 * Shared base of the rendering engine. It holds the current NVRConfig, the two eyes with their
 * framebuffers and the distorter, and acts as the RenderSettings from which the distorter reads
 * its flags and config. setNVRConfig() and setPointZ() forward config and depth changes to every
 * eye and to the distorter. start(), onPause(), onResume() and quit() manage the surface and
 * config and wake threads waiting on resumeLock or frameLock. Vsync, frame and warp events feed
 * the FpsCounter that gathers timing statistics.
 */
package com.brisato.lib.vr.engine;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.brisato.lib.vr.FpsCounter;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.NVRViewPort;
import com.brisato.lib.vr.Platform;
import com.brisato.vrconfig.NVRConfig;

abstract class EngineBase implements RenderSettings {
    // base
    NVRConfig mConfig;

    private Handler handler = new Handler();

    VrSurfaceRenderer callback;
    
    /**
     * Returned by both isEnableTimewarp() and isUseTimewarp(); DistortRenderer checks it to decide
     * whether to upload a texture matrix.
     */
    private boolean enableTimewarp = false;
    private boolean enableDistort = true;
    
    private long vsyncIntervalNanos = (long) (1f / 120 * 1e9);
	private FpsCounter frameTimer;

    Surface mSurface;

    boolean isRun = false;

    private Object drawLock = new Object();
    private Object videoLock = new Object();
    /**
     * Guards config replacement in setNVRConfig(); threads waiting on it are woken once the new
     * config is in place.
     */
    private Object mConfigLock = new Object();
    
    NVRViewPort viewport;
    
    private boolean videoMode = false;

    
    NVREye[] eyes;
    
    private boolean fpsEnabled = false;
    
    EyeFramebuffer[] frameBuffers;
    

    static {
        new Object();
    }

    private Object frameLock = new Object();
    /**
     * Notified in onResume() after paused has been cleared.
     */
    final Object resumeLock = new Object();

    boolean paused = false;

    Distorter distorter;
    
    private boolean enablePoint = false;
    
    private boolean enableScreenRender = true;

    public EngineBase(VrSurfaceRenderer callback) {
        viewport = new NVRViewPort();
        this.callback = callback;
        frameTimer = new FpsCounter(null);	//性能调试
    }
    
    /**
     * Acts only when a config exists with version <= 0. It reads the real display size, swaps the
     * sides when needed so width is the longer one (1080 x 2340 becomes width 2340, height 1080),
     * and stores both in the config.
     */
    public void config() {
    	if(this.mConfig!=null && this.mConfig.version <=0) {
	    	// 获取当前activity
	    	// 初始化览信息
	    	DisplayMetrics metrics = new DisplayMetrics();
	        Activity act = (Activity) null;
	    	act.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	        
	        // 通过metrics计算需要的数据
	        int height = metrics.heightPixels;
	        int width = metrics.widthPixels;
	        float den = metrics.density;
	        int dendpi = metrics.densityDpi;
	        
	        // 固定横向
	        if(width < height) {
	        	int tmp = height;
	        	height = width;
	        	width = tmp;
	        }
	        
	        this.mConfig.setScreen_width(width);
	        this.mConfig.setScreen_height(height);
	        NVRLog.i("screen param: width: "+width+" height: " + height + " den: " +den+" dendpi: "+dendpi
	        		+ " screen_size_x: " +this.mConfig.screen_size_x
	        		+ " screen size y: "+this.mConfig.screen_size_y);
    	}
    }

    public void onSurfaceChanged(int width, int height) {
        if (mSurface != null) {
            ((NVRStereoRenderer) null).onSurfaceChanged((int) mConfig.view_res_x, (int) mConfig.view_res_y);
        }
    }

    /**
     * Creates eyes 0 and 1, each with its own EyeFramebuffer sized eye_fb_res_x by eye_fb_res_y
     * with the config's sample count, then sets the viewport to the whole screen; mConfig must
     * already be set, as start() ensures.
     */
    protected void initEye() {
        eyes = new NVREye[2];
        frameBuffers = new EyeFramebuffer[2];

        ((Platform) null).isPlatformACT();

        for (int i = 0; i < eyes.length; i++) {
            eyes[i] = new NVREye(i);

            frameBuffers[i] = new EyeFramebuffer(
                    (int) mConfig.eye_fb_res_x, (int) mConfig.eye_fb_res_y,
                    mConfig.multi_samples,
                    3,
                    false
            );

            eyes[i].setConfig(mConfig);
        }

        viewport.setViewport(0, 0,
                (int) mConfig.getScreen_width(),
                (int) mConfig.getScreen_height()
        );
    }

    /**
     * Deletes each eye's GL framebuffer, its color textures and, when present, three
     * renderbuffers. It needs the GL context current and initEye() already run, since eyes and
     * frameBuffers are read without null checks. Framebuffer id 0 is skipped because it names the
     * default framebuffer.
     */
    protected final void releaseFrameBuffers() {
        for (int i = 0; i < eyes.length; i++) {
            EyeFramebuffer frameBuffer = frameBuffers[i];

            if (frameBuffer.framebufferId > 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer.framebufferId}, 0);
            }
            int[] frameBuffersId = new int[frameBuffer.textures.length];

            for (int j = 0; j < frameBuffer.textures.length; j++) {
                frameBuffersId[j] = frameBuffer.textures[j].textureId;
            }

            GLES20.glDeleteTextures(frameBuffer.textures.length, frameBuffersId, 0);

            if (frameBuffer.renderbuffers != null) {
                GLES20.glDeleteRenderbuffers(3, frameBuffer.renderbuffers, 0);
            }
        }
    }

    public boolean isRun() {
        return isRun;
    }

    /**
     * Wakes any thread waiting on frameLock, stops timing, then drops the surface and config; a
     * later start() without setNVRConfig() falls back to a default NVRConfig.
     */
    public void quit() {
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        
        if (frameTimer != null) {
        	frameTimer.stopStats();
        }

        mSurface = null;

        mConfig = null;
    }

    /**
     * Stores the surface and makes sure a config exists, creating a default one when none was set,
     * before config() fills in the screen size.
     */
    public void start(Surface mSurface) {
        this.mSurface = mSurface;

        if (mConfig == null) {
            Log.v("nvr", "============== No Found NVR Config, Adopt Default");
            mConfig = new NVRConfig();
        } else {
            Log.v("nvr", "============= Found NVR Config 1");
        }

        this.config();

        NVRLog.v("Load NVR Config: " + mConfig);

    }

    public void onVSync(long timestamp) {
    	if (frameTimer != null) {
    		this.frameTimer.onSensorEvent(timestamp);
        }
    }

    public void onHalfVSync(long timestamp) {
    	if (frameTimer != null) {
    		this.frameTimer.onDtrFrame();
        }
    }

    public void setLowPowerMode(boolean lowPower) {
    }

    /**
     * Remembers the choice so onResume() restarts statistics only when they were enabled before
     * the pause.
     */
    public void enableFPS(boolean b) {
    	if (b) {
            this.frameTimer.startStats();
        } else {
        	this.frameTimer.stopStats();
        }
    	this.fpsEnabled = b;
    }

    public void setEnableTimewarp(boolean timewarp) {
        this.enableTimewarp = timewarp;
    }

    public void setEnableDistortion(boolean enableDistort) {
        this.enableDistort = enableDistort;
    }
    
    @Override
    public boolean isEnableDistort() {
    	return enableDistort;
    }

    public boolean isEnableTimewarp() {
        return enableTimewarp;
    }

    /**
     * Reports the timer's own running state rather than fpsEnabled; onPause() and onResume() stop
     * and restart the timer independently of that flag.
     */
    public boolean isEnableFPS() {
        return frameTimer.isStatsRunning();
    }

    public void onPause() {
    	paused = true;
    	
    	NVRLog.v("draw thread on pause");
        
    	if (frameTimer != null) {
			frameTimer.stopStats();
		}
    }

    public void onResume() {

        paused = false;
        NVRLog.v("draw thread on resume");
        synchronized (resumeLock) {
            resumeLock.notifyAll();
        }
        
        if (frameTimer != null) {
			if (fpsEnabled) {
				frameTimer.startStats();
			}
        }
    }

    public void setCPUPerformanceLevel(int level) {
    }

    public void setGPUPerformanceLevel(int level) {
    }

    public int[] getColorBufList() {
        return null;
    }

    public void setDTRMode(int mode) {
	}

	public void startVideoMode() {
		
	}

	public void stopVideoMode() {
		
	}
	
	public void notifyVideoFrameReady() {
	}
	
	public void onVideoFrameReady() {
		synchronized (frameLock) {
            frameLock.notifyAll();
        }
	}
	
	public boolean isVideoMode() {
		return false;
	}

	public void setDTRLevel(int dtrLevel) {}

	
	public void onFinishFrame(NVRViewPort viewport2) {
		// performance log
		if (frameTimer != null) {
			frameTimer.onFrameRendered();
		}
	}
	
	/**
	 * frameState 0 marks the start of an eye's frame and 1 its end, passing arg1 along; other
	 * values are ignored.
	 */
	public void onFrameState(int frameState, int eye, int arg1) {
		if (frameTimer != null) {
			if (frameState == 0) {
				frameTimer.markEyeStart(eye);
			} else if (frameState == 1){
				frameTimer.markEyeEnd(eye, arg1);
			}
		}
	}
	
	public void onFrameState(int event) {
	}
	
	/**
	 * state 0 marks the start of a warp and 1 its end; other values are ignored.
	 */
	public void onBufferAdoptionn(int state) {
		if (frameTimer != null) {
			if (state == 0) {
				frameTimer.onWarpStart();
			} else if (state == 1) {
				frameTimer.onWarpEnd();
			}
		}
	}

	
	public boolean isFlushMode() {
		return false;
	}

	public void setEnableScreenRender(boolean enable) {
		this.enableScreenRender = enable;
	}

	
	public void setEnablePoint(boolean enable) {
		enablePoint = enable;
	}

	/**
	 * Before initEye() eyes is null and this does nothing; the values are not kept for eyes
	 * created later.
	 */
	public void setPerspective(float far, float near) {
		if (this.eyes != null) {
	        for (NVREye eye : this.eyes) {
	        	if (eye != null) {
	        		eye.setPerspectiveZ(far, near);
				}
	        }
        }
	}

	/**
	 * Same rule as setPerspective(): with no eyes yet, the field of view is dropped.
	 */
	public void setFov(float up, float down, float left, float right) {
		if (this.eyes != null) {
	        for (NVREye eye : this.eyes) {
	        	if (eye != null) {
	        		eye.setFov(up, down, left, right);
				}
	        }
        }
	}

	/**
	 * Carries point_z over from the previous config, so replacing the config keeps the depth last
	 * set by setPointZ(), then pushes the new config to each eye and to the distorter. For a
	 * DistortRenderer that step rebuilds the meshes with GL calls, so its GL context must be
	 * current. The whole swap runs under mConfigLock and ends by waking any waiters.
	 */
	public void setNVRConfig(NVRConfig config) {
		synchronized(this.mConfigLock) {
			if (this.mConfig != null) {
				config.point_z = this.mConfig.point_z;
			}
			this.mConfig = config;

			if (this.eyes != null) {
		        for (NVREye eye : this.eyes) {
		        	if (eye != null) {
		        		eye.setConfig(config);
					}
		        }
	        }
			
			if (this.distorter != null) {
				this.distorter.setConfig(this.mConfig);
			}
			
			NVRLog.d("NVR Config init comp: " + this.mConfig);
			
			try {
				mConfigLock.notifyAll();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public NVRConfig getConfig() {
		return this.mConfig;
	}

	@Override
	public boolean isEnablePoint() {
		return this.enablePoint;
	}

	@Override
	public boolean isUseTimewarp() {
		return this.enableTimewarp;
	}

	/**
	 * Also writes the value into the current config, so a later setNVRConfig() carries it over,
	 * and forwards it to the distorter for the next frame.
	 */
	public void setPointZ(float z) {
		if (this.mConfig != null) {
			this.mConfig.point_z = z;
		}
		
        if (this.distorter != null) {
			this.distorter.setPointZ(z);
		}
	}

	public NVREye[] getEyes() {
		return this.eyes;
	}
}
