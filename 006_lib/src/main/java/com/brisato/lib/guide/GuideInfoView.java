/*
 * Loads one language-specific guide image from assets and shows it as a single view, centered and
 * stretched, on a backdrop that fills the activity. Decoding sits in its own helper, which catches
 * its own errors. The key, controller-key and back handlers finish the activity once, guarded by
 * the clicked flag, and a tap on the image also finishes it. If loading fails, show finishes the
 * activity before setting any content, and onDestory releases the bitmap only when one was loaded.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

/**
 * 快速引导
 * 
 * @hide
 */
public final class GuideInfoView implements GuideView {

    private ImageView imageView = null;
    private Bitmap guideBitmap = null;
    /**
     * This field is package-visible and is read by the anonymous click listener created in show.
     */
    Activity activity = null;
    /**
     * Guards the key, controller-key and back handlers so that finish is requested once. The image
     * click listener calls finish without checking this flag.
     */
    private boolean clicked = false;

    /**
     * Appends "_zh.png" or "_en.png" to the base name. A missing asset or any other failure is
     * printed and leaves the result null.
     */
    private static Bitmap loadGuideBitmap(Context context, String fileNameBase) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            int langType = BTUtil.getCurrentLangType(context, true);
            String fileName = null;
            // language type 1 selects the Chinese asset
            if (langType == 1) {
                fileName = "_zh.png";
            } else {
                fileName = "_en.png";
            }
            is = context.getAssets().open(fileNameBase + fileName);
            bitmap = decodeBitmap(is);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Catches decoding exceptions itself, so a bad stream yields null here instead of reaching the
     * caller's handler.
     */
    private static Bitmap decodeBitmap(InputStream is) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    public GuideInfoView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDestory() {
        // Detaching the image first keeps the view from drawing a recycled bitmap. Nothing runs if
        // show never loaded a bitmap.
        if (guideBitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
            guideBitmap.recycle();
            guideBitmap = null;
        }
    }

    @Override
    public void show() {
        RelativeLayout root = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(relativeLayoutParams);
        root.setBackgroundColor(Color.parseColor("#AF000000"));

        imageView = new ImageView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(lp);
        // FIT_XY stretches the bitmap to fill the view's bounds without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        guideBitmap = loadGuideBitmap(activity, "brisato_guide");
        // With a null bitmap the activity finishes before the view is added, so no content view is
        // ever set.
        if (guideBitmap == null) {
            Log.e("GuideInfoView", "guide bitmap is null finish now");
            activity.finish();
            return;
        }
        imageView.setImageBitmap(guideBitmap);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        root.addView(imageView);
        activity.setContentView(root);
    }

    @Override
    public boolean onControllerKey(ControllerKeyEvent event) {
        if (activity != null) {
            if (!clicked) {
                clicked = true;
                activity.finish();
            }
        }
        // Returns false even after finishing, so the event is not reported as consumed.
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (activity != null) {
            if (!clicked) {
                clicked = true;
                activity.finish();
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if (activity != null) {
            if (!clicked) {
                clicked = true;
                activity.finish();
            }
        }
        return false;
    }

    @Override
    public void attachController(ControllerService controller) {
        // Do Nothing
    }

    @Override
    public void attachRecommend(BrisatoRecomdService intance) {
        // Do Nothing
    }
}
