/*
 * Turns a captured pixel buffer into a saved image on a background thread. The buffer, target path
 * and optional crop region are set through a constructor, setData and setScreenShotRegion. The run
 * loop blocks on lock until wakeUp, then swaps byte 0 and byte 2 of every pixel while flipping the
 * rows bottom to top, crops, saves with NVRUtils.saveBitmap and reports the outcome to the
 * listener. When a video-capture screenshot is active it also reports to that capture's listener
 * and stops the capture. stopShot ends the loop, and isBusy is true while a pass is in progress.
 */
package com.brisato.lib.vr;

import android.graphics.Bitmap;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.video.BrisatoVideoCapture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class ScreenShotThread extends Thread {
	private byte[] pixelBytes;
	private int[] pixelInts;
	private int width;
	private int height;
	private String filePath;
	private NVRScreenShotListener screenShotListener;
	private boolean running = true;
	private Object lock = new Object();
	/**
	 * Set for the duration of one conversion-and-save pass; isBusy reads it without
	 * synchronization.
	 */
	private boolean saving = false;
	
	/**
	 * Crop rectangle in pixels of the flipped image; it is applied only on the byte-array path and
	 * only when it fits inside width by height.
	 */
	private int screenShotXStart;
	private int screenShotYStart;
	private int screenShotWidth;
	private int screenShotHeight;
	
	public ScreenShotThread(String path, int[] pixel, int bufWidth, int bufHeight) {
		this.pixelInts = pixel;
		this.width = bufWidth;
		this.height = bufHeight;
		this.filePath = path;
		this.setName("NIB_SS");
	}
	
	public ScreenShotThread(String path, byte[] pixel, int bufWidth, int bufHeight) {
		this.pixelBytes = pixel;
		this.width = bufWidth;
		this.height = bufHeight;
		this.filePath = path;
		this.setName("NIB_SS");
	}
	
	public ScreenShotThread() {
	}
	
	/**
	 * Replaces only the byte buffer, so a pixelInts array given to the int constructor still takes
	 * precedence in run.
	 */
	public final void setData(String path, byte[] pixel, int bufWidth, int bufHeight) {
	    this.pixelBytes = pixel;  
		this.width = bufWidth;
		this.height = bufHeight;
		this.filePath = path;
	}
	
	public final void setListener(NVRScreenShotListener listener) {
		this.screenShotListener = listener;
	}
	
	public final void setScreenShotRegion(int xStart, int yStart, int vWidth, int vHeight) {
		this.screenShotXStart = xStart;
		this.screenShotYStart = yStart;
		this.screenShotWidth = vWidth;
		this.screenShotHeight = vHeight;
	}
	
	/**
	 * Starts one pass if run is blocked in lock.wait; set the data first, because run reads the
	 * fields as soon as it wakes.
	 */
	public final void wakeUp() {
	    synchronized (lock) {
            lock.notifyAll();
        }
	}
	
	/**
	 * running is cleared before the notify, so the woken loop sees it at its post-wait check and
	 * exits without saving.
	 */
	public final void stopShot() {
	    running = false;
		synchronized (lock) {
		    lock.notifyAll();
        }
	}
	
	public final boolean isBusy() {
	    return saving;
	}
	
	@Override
	public final void run() {
		while (true) {
            if (!running) {
                break;
            }

            synchronized (lock) {
                try {
                    // Each pass needs its own wakeUp or stopShot; an exception here is printed and
                    // the pass still goes ahead.
                    lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!running) {
                    break;
                }
                saving = true;
                BrisatoVR.logDebug("[ss-start]");
                Bitmap bitmap = null;
                // The int path takes priority; if neither array is set, bitmap stays null and the
                // save is reported as failed.
                if (pixelInts != null)
                {
                    final int[] vdata = new int[this.width * this.height];
                    int pi;
                    for (int i = 0, j = 0; i < height; i++, j++)
                    {
                        for (int n = 0; n < width; n++)
                        {
                            final int pix = pixelInts[ (i * width) + n];
                            // pb moves byte 2 to byte 0, and the shift by 16 moves byte 0 to byte
                            // 2, while alpha and byte 1 stay in place, so 0xFF112233 becomes
                            // 0xFF332211.
                            final int pb = (pix >> 16) & 0xff;
                            final int tempPix = (pix & 0xff00ff00) | ((((pix) << 16) & 0xff0000)) | (pb);
                            // Row i is written to row height-1-i (j always equals i), which flips
                            // the image vertically; with height 4, row 0 lands in row 3.
                            pi = ( (height - j - 1) * width) + n;
                            vdata[pi] = tempPix;
                        }
                    }
                    bitmap = Bitmap.createBitmap(vdata, this.width, this.height, Bitmap.Config.ARGB_8888);
                }
                else if (pixelBytes != null)
                {
                    // Four bytes per pixel. A pixelBytes longer than this throws
                    // BufferOverflowException on put, and a shorter one leaves the remaining bytes
                    // zero.
                    final ByteBuffer vBuffer = ByteBuffer.allocateDirect( (width * height) << 2);
                    vBuffer.order(ByteOrder.nativeOrder());
                    vBuffer.put(pixelBytes);
                    vBuffer.position(0);
                    vBuffer.rewind();
                    final Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    final int[] vdata = new int[width * height];
                    // The int view reads four bytes per int in the native byte order set above;
                    // the same swap and flip as on the int path then apply.
                    final IntBuffer intBuffer = vBuffer.asIntBuffer();
                    intBuffer.position(0);
                    intBuffer.get(vdata);
                    final int[] ndata = new int[width * height];
                    for (int i = 0, j = 0; i < height; i++, j++)
                    {
                        for (int n = 0; n < width; n++)
                        {
                            final int pix = vdata[ (i * width) + n];
                            final int pb = (pix >> 16) & 0xff;
                            final int tempPix = (pix & 0xff00ff00) | ((((pix) << 16) & 0xff0000)) | (pb);
                            int pi = ( (height - j - 1) * width) + n;
                            ndata[pi] = tempPix;
                        }
                    }
                    tempBitmap.setPixels(ndata, 0, width, 0, 0, width, height);
                    vBuffer.clear();
                    // Crops only when width and height are positive and the region's right and
                    // bottom edges fit. Example: with a buffer 1920 wide, x 100 and width 1800
                    // reach 1900, so the image is cropped, while width 1900 reaches 2000 and the
                    // full image is kept.
                    if(screenShotWidth > 0 && screenShotHeight > 0 && (screenShotWidth + screenShotXStart) <= width&& (screenShotHeight + screenShotYStart) <= height)
                    {
                        bitmap = Bitmap.createBitmap(tempBitmap, screenShotXStart, screenShotYStart, screenShotWidth, screenShotHeight);
                        BrisatoVR.logDebug("1.ScreenShot Size [" + screenShotWidth + "X" + screenShotHeight + "]");
                    }
                    else
                    {
                        bitmap = tempBitmap;
                        BrisatoVR.logDebug("0.ScreenShot Size [" + width + "X" + height + "]");
                    }
                    //Release old bitmap
                    if (!tempBitmap.sameAs(bitmap))
                    {
                        tempBitmap.recycle();
                        BrisatoVR.logDebug("ScreenShot recycle old bitmap...");
                    }
                }
                
                // res is false when no bitmap was produced, and saveBitmap is not called in that
                // case.
                boolean res = (bitmap == null) ? false : NVRUtils.saveBitmap(filePath, bitmap);

                if (screenShotListener != null) {
                    if (res) {
                        screenShotListener.onSuccess();
                    } else {
                        screenShotListener.onFailed();
                    }
                }
                // The video capture's listener gets the same result, and its capture is stopped
                // even when it has no listener.
                if (BrisatoVideoCapture.getInstance().isScreenShot()) {
                	if (BrisatoVideoCapture.getInstance().getScreenShotListener() != null) {
						if (res) {
							BrisatoVideoCapture.getInstance().getScreenShotListener().onSuccess();
						} else {
							BrisatoVideoCapture.getInstance().getScreenShotListener().onFailed();
						}
					}
                    BrisatoVideoCapture.getInstance().stopCapture();
                }
                // Cleared only after both listeners return, so isBusy stays true through their
                // callbacks.
                saving = false;
                BrisatoVR.logDebug("[ss-finish]");
            }
        }
        BrisatoVR.logDebug("[ss-exit]");
	}
}
