/*
 * Calls a listener once per display frame through Android's Choreographer. start() sets the run
 * flag and posts this callback. Each doFrame passes the frame time to the IVSync listener, records
 * it, and posts itself again while the flag is set. quit() clears the flag and removes any pending
 * post, which ends the loop.
 */
package ru.valrerio.sdk;

import android.view.Choreographer;

/** Choreographer-based VSync callback */
public class NativeFrameCallback implements android.view.Choreographer.FrameCallback 
{
    
    private Choreographer choreographer;
    private IVSync vSyncListener;
    
    private final Object lock = new Object();
    
    boolean isRun = false;
    
    private long pendingFrame = 0;
    private long lastFrame = 0;
    
    private long time = 0;
    
    private long vSyncTime = 0;
    
    public NativeFrameCallback (IVSync vSyncListenerInterface)
    {
        // Choreographer.getInstance() is per thread and needs a Looper, so construct this on a
        // thread that has one.
        choreographer = Choreographer.getInstance();
        this.vSyncListener = vSyncListenerInterface;
    }
    
    public final void start()
    {
        isRun = true;
        // Removing before posting stops a repeated start() from queuing this callback twice for
        // the same frame.
        choreographer.removeFrameCallback(this);
        choreographer.postFrameCallback(this);
    }
    
	@Override
	public final void doFrame(long frameTimeNanos) 
	{
        if (vSyncListener != null) 
        {
            vSyncListener.onVSync(frameTimeNanos);
        }
        
        vSyncTime = frameTimeNanos;

        time = System.currentTimeMillis();
        
        if (isRun)
        {
            choreographer.removeFrameCallback(this);
            choreographer.postFrameCallback(this);
        }
	}

    public final void quit()
    {
        isRun = false;
        choreographer.removeFrameCallback(this);
    }

}
