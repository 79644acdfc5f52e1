/*
 * Runs a background loop that waits until woken, then turns the held pixel data into a Bitmap that
 * is flipped top to bottom with its first and third colour bytes swapped. It crops the bitmap when
 * the byte path has a valid region and saves it with NVRUtils.saveBitmap. The result goes to the
 * listener and, when the video capture is in screenshot mode, to its listener before that capture
 * is stopped. Callers set data through a constructor or setPixelData, then call wakeUp; shutdown
 * ends the loop.
 */
package com.brisato.lib.vr;

import android.graphics.Bitmap;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.video.BrisatoVideoCapture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * __BrisatoVR__ 截屏线程，避免截屏代码影响主线程绘制流程。
 */
public final class ScreenShotThread extends Thread {
    /**
     * shutdown also notifies under the lock, so a waiting thread rechecks this flag.
     */
    private boolean running = true;
    private boolean saving = false;
    private String filePath;
    /**
     * When both arrays are set, the int array is used and the byte array is ignored.
     */
    private int[] pixelInts;
    private byte[] pixelBytes;
    private int width;
    private int height;
    private Object lock = new Object();

    public ScreenShotThread() {
    }

    public ScreenShotThread(String filePath, int[] pixelInts, int width, int height) {
        this.pixelInts = pixelInts;
        this.width = width;
        this.height = height;
        this.filePath = filePath;
        setName("NIB_SS");
    }

    public ScreenShotThread(String filePath, byte[] pixelData, int width, int height) {
        this.pixelBytes = pixelData;
        this.width = width;
        this.height = height;
        this.filePath = filePath;
        setName("NIB_SS");
    }

    /**
     * Stores the array reference, so the caller's array is read when the next shot runs.
     */
    public final void setPixelData(String filePath, byte[] pixelData, int width, int height) {
        this.pixelBytes = pixelData;
        this.width = width;
        this.height = height;
        this.filePath = filePath;
    }

    private NVRScreenShotListener listener;

    public final void setListener(NVRScreenShotListener nVRScreenShotListener) {
        this.listener = nVRScreenShotListener;
    }

    private int screenShotXStart;
    private int screenShotYStart;
    private int screenShotWidth;
    private int screenShotHeight;

    /**
     * 设置截屏区域
     *
     * @param x      截屏区域左侧起点
     * @param y      截屏区域上侧起点
     * @param width  截屏图像宽度
     * @param height 截屏图像高度
     */
    public final void setScreenShotRegion(int x, int y, int width, int height) {
        // The region is used only on the byte path and is checked against width and height when
        // each shot runs.
        screenShotXStart = x;
        screenShotYStart = y;
        screenShotWidth = width;
        screenShotHeight = height;
    }

    /**
     * Triggers one shot of the current data. It blocks while a shot is being saved, since saving
     * runs inside the lock. A wake-up sent before the thread waits is kept for its next pass.
     */
    public final void wakeUp() {
        synchronized (lock) {
            woken = true;
            lock.notifyAll();
        }
    }

    /**
     * Records a wake-up so it is not lost if wakeUp runs before the thread reaches wait().
     */
    private boolean woken;

    public final void shutdown() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final boolean isSaving() {
        return saving;
    }

    @Override
    public final void run() {
        while (running) {
            synchronized (lock) {
                try {
                    // Waits only when no wake-up is pending; the flag is then cleared so one
                    // wake-up gives one shot.
                    if (!woken && running) {
                        lock.wait();
                    }
                    woken = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After shutdown a pending wake-up is dropped without saving.
                if (!running) {
                    break;
                }
                saving = true;
                BrisatoVR.logDebug("[ss-start]");
                Bitmap bitmap = null;
                if (pixelInts != null) {
                    final int[] colors = new int[width * height];
                    for (int y = 0, ny; y < height; ++y) {
                        for (int x = 0; x < width; ++x) {
                            int c = pixelInts[y * width + x];
                            // Row y is written to row height-1-y. The mask swaps bytes 0 and 2:
                            // 0x11223344 keeps 0x11003300, gains 0x00440000 and 0x22, giving
                            // 0x11443322. The mask also clears sign bits carried in by >>.
                            ny = height - y - 1;
                            colors[ny * width + x] = (c & 0xFF00FF00) | ((c << 16) & 0x00FF0000) | ((c >> 16) & 0x000000FF);
                        }
                    }
                    bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
                } else if (pixelBytes != null) {
                    // The byte array must not exceed width*height*4 bytes; a shorter one leaves
                    // the remaining pixels zero. asIntBuffer uses native order, so each 4 bytes
                    // form one int as the platform stores it.
                    ByteBuffer mPixelBuf = ByteBuffer.allocateDirect(width * height * 4);
                    mPixelBuf.order(ByteOrder.nativeOrder());
                    mPixelBuf.put(pixelBytes);
                    mPixelBuf.position(0);
                    mPixelBuf.rewind();
                    Bitmap androidBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    int pix[] = new int[width * height];
                    IntBuffer buf = mPixelBuf.asIntBuffer();
                    buf.position(0);
                    buf.get(pix);
                    int[] colors = new int[width * height];
                    for (int y = 0, ny; y < height; ++y) {
                        for (int x = 0; x < width; ++x) {
                            int c = pix[y * width + x];
                            ny = height - y - 1;
                            colors[ny * width + x] = (c & 0xFF00FF00) | ((c << 16) & 0x00FF0000) | ((c >> 16) & 0x000000FF);
                        }
                    }
                    androidBitmap.setPixels(colors, 0, width, 0, 0, width, height);
                    mPixelBuf.clear();
                    // Crops only when the region has a positive size and its right and bottom
                    // edges fit inside the image; otherwise the full image is kept.
                    if (screenShotWidth > 0 && screenShotHeight > 0//
                            && screenShotWidth + screenShotXStart <= width//
                            && screenShotHeight + screenShotYStart <= height) {
                        final Bitmap newbmp = Bitmap.createBitmap(androidBitmap, screenShotXStart, screenShotYStart, screenShotWidth, screenShotHeight);
                        BrisatoVR.logDebug("1.ScreenShot Size [" + screenShotWidth + "X" + screenShotHeight + "]");
                        bitmap = newbmp;
                    } else {
                        bitmap = androidBitmap;
                        BrisatoVR.logDebug("0.ScreenShot Size [" + width + "X" + height + "]");
                    }
                    // sameAs compares size, config and pixels, so the uncropped bitmap is recycled
                    // only when the crop differs from it.
                    if (!androidBitmap.sameAs(bitmap)) {
                        // 已裁剪出新图片，立即释放旧图像。
                        androidBitmap.recycle();
                        BrisatoVR.logDebug("ScreenShot recycle old bitmap...");
                    }
                }
                // No pixel data leaves bitmap null, which counts as a failure.
                boolean result = bitmap == null ? false : NVRUtils.saveBitmap(filePath, bitmap);
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed();
                    }
                }
                // In video-capture screenshot mode, that listener is told the result and then
                // capture is stopped.
                if (BrisatoVideoCapture.getInstance().isScreenShot()) {
                    if (BrisatoVideoCapture.getInstance().getScreenShotListener() != null) {
                        if (result) {
                            BrisatoVideoCapture.getInstance().getScreenShotListener().onSuccess();
                        } else {
                            BrisatoVideoCapture.getInstance().getScreenShotListener().onFailed();
                        }
                    }
                    BrisatoVideoCapture.getInstance().stopCapture();
                }
                saving = false;
                BrisatoVR.logDebug("[ss-finish]");
            }
        }
        BrisatoVR.logDebug("[ss-exit]");
    }

}
