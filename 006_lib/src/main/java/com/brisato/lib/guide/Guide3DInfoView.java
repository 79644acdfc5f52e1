/*
 * Loads one language-specific guide image from assets and shows it twice, in two equal halves side
 * by side, centered on a backdrop that fills the activity. The first tap, key, controller key or
 * back press finishes the activity, and the shared clicked flag makes sure finish is requested
 * only once. If the image cannot be decoded, show finishes the activity at once. onDestory
 * detaches both views before recycling the bitmap.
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
import android.widget.LinearLayout;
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
public final class Guide3DInfoView implements OnClickListener, GuideView {

    /**
     * Both image views share this bitmap. This object owns it and recycles it in onDestory, so
     * nothing should draw it after that call.
     */
    private Bitmap guideBitmap = null;
    private Activity activity = null;
    /**
     * The first of onClick, onControllerKey, onKeyEvent or onBackPressed sets this flag, so finish
     * is requested once even when several inputs arrive before the activity closes.
     */
    private boolean clicked = false;
    private ImageView leftImage = null;
    private ImageView rightImage = null;

    /**
     * Builds the asset name from the base and the current language. For example, base
     * "brisato_guide" gives "brisato_guide_zh.png" for type 1 and "brisato_guide_en.png"
     * otherwise. Any failure, such as a missing asset, is printed and yields null.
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
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed after both success and failure. An error while closing is only
            // printed and does not discard a bitmap that was already decoded.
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

    public Guide3DInfoView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity != null) {
            if (!clicked) {
                clicked = true;
                activity.finish();
            }
        }
    }

    @Override
    public void onDestory() {
        // The views are detached from the bitmap before it is recycled, because a view that draws
        // a recycled bitmap throws. If show bailed out early, the bitmap is null and nothing
        // happens here.
        if (guideBitmap != null) {
            if (leftImage != null) {
                leftImage.setImageBitmap(null);
            }
            if (rightImage != null) {
                rightImage.setImageBitmap(null);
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

        LinearLayout layout = new LinearLayout(activity);
        RelativeLayout.LayoutParams linearRelativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearRelativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.setLayoutParams(linearRelativeParams);

        // A null bitmap ends the activity before any view is attached, so no content view is set
        // and the image fields stay null.
        guideBitmap = loadGuideBitmap(activity, "brisato_guide");
        if (guideBitmap == null) {
            Log.e("Guide3DInfoView", "guide bitmap is null finish now");
            activity.finish();
            return;
        }

        leftImage = new ImageView(activity);
        // Zero width with weight 1 on both images splits the row's width evenly between them. The
        // padding of 3 on each inner side leaves a gap of 6 pixels in the middle.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.weight = 1f;
        leftImage.setImageBitmap(guideBitmap);
        leftImage.setLayoutParams(leftParams);
        leftImage.setPadding(0, 0, 3, 0);
        // Both images use this object as their listener, so a tap on either half goes to onClick.
        leftImage.setOnClickListener(this);
        layout.addView(leftImage);

        rightImage = new ImageView(activity);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.weight = 1f;
        rightImage.setImageBitmap(guideBitmap);
        rightImage.setLayoutParams(rightParams);
        rightImage.setPadding(3, 0, 0, 0);
        rightImage.setOnClickListener(this);
        layout.addView(rightImage);

        root.addView(layout);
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
