/*
 * Shows a full-screen image whose file path comes from the Activity's intent, with a small close
 * button on top, then reports whether the user accepted or dismissed it. show() reads the intent
 * extras, builds the layout and, two seconds later, sets the ready flag. Clicks and key events all
 * go through reportResult, which ignores input until ready is set, sends the result to the
 * receiver selected by the "source" extra and then finishes the Activity. The controller and
 * recommend services must be attached before a result arrives, or results for sources 0 and 1 are
 * dropped. onDestory recycles the bitmap that show() loaded.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.utils.ShowManager;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PushInfoView implements GuideView {

    private Activity activity;

    private String pushPath;
    /**
     * Stays at -1 unless the intent carries "push_id"; show() builds the view only for a value of
     * 0 or more.
     */
    private int pushId = -1;
    /**
     * Selects where reportResult sends the result: 0 goes to the controller service, 1 to the
     * recommend service, 2 to ShowManager. Any other value reports to no one but still finishes
     * the Activity.
     */
    private int source = 0;

    private ControllerService controllerService;
    private BrisatoRecomdService recomdService;

    private Handler mHandler = new Handler();

    private ImageView imageView = null;
    private ImageView closeView = null;

    /**
     * Set only by the delayed task in show(); until then, reportResult and both key handlers
     * ignore input.
     */
    private boolean ready = false;

    public PushInfoView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        Intent intent = activity.getIntent();
        pushId = intent.getIntExtra("push_id", -1);
        pushPath = intent.getStringExtra("push_path");
        source = intent.getIntExtra("source", 0);
        // Both extras are required; if either is missing, the else branch logs and finishes the
        // Activity without showing anything.
        if (pushId >= 0 && pushPath != null) {

            DisplayMetrics dm = new DisplayMetrics();
            dm = activity.getResources().getDisplayMetrics();

            RelativeLayout root = new RelativeLayout(activity);
            root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // The alpha byte AF is 175 of 255, so the root is black at about 69% opacity behind
            // the image.
            root.setBackgroundColor(Color.parseColor("#AF000000"));

            // initView

            imageView = new ImageView(activity);

            LayoutParams imageViewRle = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            imageViewRle.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            imageView.setLayoutParams(imageViewRle);
            // FIT_XY stretches the bitmap to fill the area inside the padding and ignores its
            // aspect ratio.
            imageView.setScaleType(ScaleType.FIT_XY);

            // Padding is given in dp and converted to pixels; at density 2.0, 45 dp becomes 90 px
            // on each side.
            int pad = (int) (45 * dm.density);
            imageView.setPadding(pad, pad, pad, pad);

            bitmap = loadBitmap(pushPath);
            // A missing or undecodable file gives null here. The Activity is then finished before
            // any content view is set.
            if (bitmap == null) {
                Log.e("ShowInfoView", "msg bitmap is null finish now");
                activity.finish();
                return;
            }

            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking the image counts as acceptance (true), but reportResult drops it
                    // during the first two seconds.
                    reportResult(true);
                }
            });

            // The image view fills the whole parent, so the close view is added after it to be
            // drawn on top and receive its own clicks.
            root.addView(imageView);

            closeView = new ImageView(activity);

            LayoutParams closeViewRle = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeViewRle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            int p = (int) (3 * dm.density);
            closeView.setPadding(p, p, p, p);

            // Margins of 50 dp place the close button in the top-right corner; at density 2.0 that
            // is 100 px from the top and right edges.
            closeViewRle.topMargin = (int) (50 * dm.density);
            closeViewRle.rightMargin = (int) (50 * dm.density);

            // The image is embedded as Base64 so it needs no resource file. If decoding fails, the
            // helper returns null and the close view shows no image.
            closeView.setImageBitmap(decodeBase64Bitmap("iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAABHNCSVQICAgIfAhkiAAAEL9JREFUeJzdnW1wXFd5x//PuXfftCutJMsEJ6EY5wWmdgrNjJtKqQiukxBM1SEez1qyjE0Gk9AQWkybKUz5UKYBUuiUNANhks7EtY0kZ8cmKSqe1sQWrZE0KS2MU8cOM0nqAHZcy5Z3tSvt3tW95+mHvaus1lrdc+/uXUn5zeRDtPe8+Hnu/Z+355xDWIYkk8mIYRg3BAKBdcy8Xkp5K4D3EtGNANoANAMIAQjaSQoADAAZAJPMfB7AmwBe1TTt7Ozs7BuhUOh8IpHILcE/Z1FoqSsAAAcOHIhqmrYewG0A3kNEGwF8AMBqAFEAwmPWFoAZABNEdEZK+d8Afi2EODU7O3t2165d0/Wofy0smQNGRkb0CxcubCCi+wDcC+BDAFobUCcGcBXAKQDHABxds2bNmU2bNpk+l7sgDXdAMpmMW5Z1l5RyGxHdA+Ddja5DBW8x84tCiMOWZf1k586dU40svCEOYGZ67rnn1kkptwLYAuAOAJFGlO2CHIBRAMeEED/Yvn37G0TEfhfquwOSyWS7aZqfAvBZADc3oswaYQCvEdF3pJQH+/v7r/pZmG/GOHr0aGhycvIeIcQXAfwBgIBfZfnELICfSin/vr29/cdbtmwx/Cik7g6w5eZ3pJR7AWxFscu4kskQ0REiemL79u0v11uW6uqA4eHhpkwm80kAXwKwtp55l8O8sA2IfFW3cwAeb25uPtjT0zNTr0zrVuOBgYE2IvoqgAdRHCTVBDPPGZSIIISApmkQQsz9V/4sM0NKCSklLMuClHLOUeV51UgewHeZ+Wv1ahtqrhUz09DQ0IcBfBnAZgB6rXkGAgEEg0EEg0FomgZd1+cZH7j2bS8Zu9wJpmnCsiwUCgUYhgHTrEtX3wRwHMA3+vr6/qNWSarZAUNDQ9uY+QkAN9SSj67rCIfDiEQiCIVC0PWiH4moquQ4UZ7WNE0YhoFcLod8Pl8PZ5wnoof7+vp+WEsmnh3AzHTo0KFPMPOTAG70VDgRAoEAotEompqaEAgEajK4SnnMjNnZWczMzGB6ehqFQqGWLN8kor29vb0veP0SPDlg37594XA4/CfM/CUA73JdKBEikQii0SjC4TA0TfNSjZqxLAv5fB7T09PI5XJeHX+JiB7P5/Pfe+CBB/JuE7ue5GJmso3/dXgwfigUwurVq7F69WrEYrElMz4AaJqGWCw2V59QyFPf4V3M/PVgMPiAl8Suv4ChoaH7mfl7AK5zk04IgVgshng8vqRGXwzTNDE1NYVsNgsppdvkF+024Xk3iVw5wG5wvw2Xmh+JRBCPxxEOh90kWzLy+TzS6TRyOdfLB78hor19fX2HVRMoO2BoaOgjzHwQLoxPRIjFYmhtbYWu6741rvWGiGCaJlKpFLLZrNt6/0ZK2btz585RlYeV2oBkMtnOzH8JF8YXQqCtrQ3t7e3QNG3FGB8ojik0TUN7ezva2trmDfoUuFHTtEcHBgbaVB52zHl4eLjJNM2/BnCPag00TcOqVavQ0tLi9/SArxARWlpasGrVKlftFjP/ERF9dXh4uMnpWUcHTE1N7UZxekGpBrquo6OjA9FoVOXxFUE0GkVHR8fc4FABDcCDtu0WZdHX89ChQ7dLKY9AcWJN0zR0dHQgElluay31IZfL4fLly7AsSzXJOSHEJ3p7e09Ve6DqF3D06NGQlPLPoGh8IQTa29vfscYHir05l23CWmZ+OJlMBqs9UDWndDr9UQD3q5RCRGhtbX1HyU41Sr061baNmfssy7qv2u8LOmD//v2rmHkvFBdTYrEYmptX+rqLOs3NzYjFYsqPM/Pe/fv3r1roxwUdYA+ru1Vyj0Qirt6ICiwAh1Gc3m00x+2ylQW9ROmLdzGw7K42VXGNAwYGBm5hZqVejxAC8XjcTe+gkucMw/gMEe0BcNJrJh44QUR7LMt6EICrqYMSmqYhHo+rtgcaMz84MDBwS+UP16QmovsBXPPgQjQ3NyMcDnsdZB3XNO0rmzZtSnV2dp4D8BcATnvJyCWniejRzs7Oc93d3VftGV1PX2AkEnEjRbcIITZX/nGeA/bt29cK4GMquYVCIbS0tKgWXo4FYJCI9txxxx3/W/pjV1fXfwLYBeCEl0wVOQFgV2dn589Lf7jzzjtft7/AQXiQo3g8rjyLysxbbRvPMc8BoVDoIwB+3ykjIvI8q8nMhwB83n7r59HV1fULTdP8kqMTmqbt6erq+kXlD3ZdPg8PclSSIsU2sNu28RxzDhgZGdEBbAPg2LJEIhGv/f3jQoivdHV1TVZ7wP4q6i1Hp4no0fIvrpKurq5Jr3IUiURUG+QwgG22rQGUOeDixYu3obiovihEhGg06naCak52FnrzK6mzHF0jO9XwKkclmyiy2bY1gDIHMPMWKATKBgIBLw3v84ZhfE7F+CXqJEdVZacanZ2d5yzLeoSI/s1NQZFIBMFg1QFvOe+2bQ3AdkAymYwBuFsldTQa9aL97eFwuNX5sfnUKEeOslMNXdfjzBx3k0bTNDdfwd22zYsOKBQKGwB8UKFiaGpynGFdiD9k5gOjo6Mb3Sb0KEfKslPJ6OjoRmY+AOBOt2mbmppUx0QftG1edAARrUdx68+ihMNhBAKeY2y7iejZ8fHx290mdClHrmWnxNjY2O8R0bNQnAWopCTPCrTZNi86QAjxXqcUpVCSGhdYNjDzN1966aX3uU2oKEeeZceu098B2OA2bQk3NirZXAwPDzcxs6M06LqOUChUj6XFzZZl7fdBjmqSHcuy9sPjm1+CmedF9Tk8u3F4eLhJpFKp6wHc6pRxMBisZc6nknrL0ZLJTiW6riMYDKq8qLemUqnrhRDiJhR3I1aFiFS7WG6ohxydAXBmKWVnIRR7iauFEDcJuzFw7D9pmubHAntNcmRZ1g7LsnYspewshK7rKraKEtF6QUTvh8PiPBH5GdfjWY66u7tPdXd3V11vrUa9ZaeSYDCo4gBBRO8XUsq1jk/amyN8xLMcucUv2SmntJfBCSnlWkFEjnH9qhnWiGc5UsVP2SlH0zSlF5aIbhAA2p0erNwS5COe5cgJv2WnnNKWKgXaBRwaYGZulPFL1F2OGiE7lQghVNrMqIDCjnUhRKNDDOsmR42SnXJcfAERgTpsqvOJbiLad/LkScdJwmqMjY39LhHtQwON7xK9odqyRCzr6GCB4rbL5cgJAJ/00s8vYU9N7IS/C/21YAoUTwlZlPJNzw3C89xOJT4v9C9IadO4AjkBYNFTo4jIy36pWvA8pVwNnxb6F0VKqdJxmRYArqhk1iAneJ5SdqJBcUcAXNnrimDmC05Plc5e8Jm6yU41GiVHpaMSnGDmC0IIca5eGdZA3WWnGo2QI9UXVghxTjDzWTjEwDAzTNP0azDmWXbGx8dv97io46scFQoFlU6LxcxnSw5wPP/Gsiw/ekI1rWQx80FmPtCAhX5XmKapYqsZZj4rpJSvA5hY7ElmrvVQi4WoxwL6bwNY7/NCv2sU5XpCSvm6aG1tvcDMv1zsSSKq53k7QP0X0P1a6HeNaZooFAqOcs3Mv2xtbb0genp6ZojoZ04ZW5YFwzDq0Q74tYDeqLijqrh5UYnoZz09PTMCAJj5V04JmLmWI11K+B2343fc0aK4sVHJ5qXArNMAqoaMl8jn85idnfVav0bF7SyZHM3OziKfVzoyaNK2edEBmqa9AuBlp1SmaWJmxtOBgSeI6NMNjNupSY6I6NMonqLrr2NffinfrxxKJPOdlKdEr+5cRqgu36z6PLlWsjcrz5L7vp2g+6ugb6o06qtaTLvXXbi+1Z4Zy4dbR6u1rarGj28oFLm6KmKp0r26kvhJl5e7dK/6vH4GUbXbdcyDtqsvyuSs0rjiKkvv6Hri8u7iHCMSv7iKUtmZvIqLVuVcu7mkgq+KbRRduw6OquuWZnfbU0p63dmoZvfp4l3Z7ORR3VvQuXrk8+vLHwm06OOjM43dYb5b8l3cZRpQTNu1/MaMfkLz1UEtruZG7BTF8Ro+y7fEmq8fTn5m/mGk+7zLRmNkXOtl6XLpZx7XepsQTRRT/KXQW2npk9qv8t2y9a5aa7e2u6fqbcdbmsh3H7/yWczUbK22QJXQ2bm8yKvb8L2dDRb6bVzs0WbmvmL26Mq6+nbXZ0q2R0V6prpfZ20o83Gve3HVp1+trVzbrfpedZS5VAUfrWZDFj/Qm0rTfOWT18nGVp5Hvedr6qW0atbyaGg5wwg2tXqrWOVx8vW8nK3kJmtkAAAAAElFTkSuQmCC"));
            closeView.setLayoutParams(closeViewRle);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the close view reports a dismissal (false).
                    reportResult(false);
                }
            });
            root.addView(closeView);

            activity.setContentView(root);

            // The Handler was created on the thread that built this object, so ready is set on
            // that thread after 2000 ms. This keeps an early tap or key press from dismissing the
            // view at once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                }
            }, 2000);

        } else {
            Log.e("ShowInfoView", "message id or img is null");
            activity.finish();
        }
    }

    @Override
    public void attachController(ControllerService controller) {
        this.controllerService = controller;
    }

    @Override
    public void attachRecommend(BrisatoRecomdService recomdService) {
        this.recomdService = recomdService;
    }

    @Override
    public void onDestory() {
        // The image view's bitmap is cleared before recycle() so the view never draws a recycled
        // bitmap. The bitmap is null if show() returned early, and then nothing is done.
        if (bitmap != null) {
            if (imageView != null)
                imageView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public boolean onControllerKey(ControllerKeyEvent event) {
        // Returns true during the first two seconds and false in every other case, including after
        // a result has been reported.
        if (!ready) {
            return true;
        }

        // Key codes 19 to 22 return without reporting, so they never accept or dismiss the view.
        if (event.getKeyCode() >= 19 && event.getKeyCode() <= 22) {
            return false;
        }

        // Codes 109 and 97 dismiss (false); any other code past the guards counts as acceptance
        // (true).
        if (event.getKeyCode() == 109
                || event.getKeyCode() == 97) {
            reportResult(false);
        } else {
            reportResult(true);
        }
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (!ready) {
            return true;
        }

        // In Android's KeyEvent, codes 19 to 22 are the D-pad directions; they are let through
        // without reporting.
        if (event.getKeyCode() >= 19 && event.getKeyCode() <= 22) {
            return false;
        }
        // Back, 97 and 109 report a dismissal; every other non-directional key reports acceptance.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == 97
                || event.getKeyCode() == 109) {
            reportResult(false);
        } else {
            reportResult(true);
        }

        return false;
    }

    /**
     * The back key is already handled as a dismissal in onKeyEvent, so this method adds no
     * behaviour of its own.
     */
    @Override
    public boolean onBackPressed() {
        // do nothing
        return false;
    }

    /**
     * Reports the result to at most one receiver and then finishes the Activity; true means
     * accepted, false means dismissed.
     */
    public void reportResult(boolean res) {
        if (!ready) {
            return;
        }

        // Once the first result has started finishing the Activity, later clicks or keys return
        // here, so each view reports at most once.
        if (activity.isFinishing()) {
            return;
        }

        GlobalLog.e("handle mesg res: " + res);

        if (source == 0) {
            if (controllerService != null) {
                ((IControllerInternalService) controllerService).handlePushViewRes(res ? 1 : 0, pushId);
            }
        } else if (source == 1) {
            if (recomdService != null) {
                recomdService.handlePushData(pushId, res);
            }
        } else if (source == 2) {
            if (ShowManager.getInstance() != null) {
                // This receiver is keyed by the file path rather than the push id.
                ShowManager.getInstance().onShowDismissed(res, pushPath);
            }
        }

        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Set by show() and released only by onDestory.
     */
    private Bitmap bitmap;

    /**
     * Returns null when the file does not exist, when BitmapFactory cannot decode its contents, or
     * when opening or reading throws.
     */
    private static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            is = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so it is released on both the success and the
            // exception paths.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    private static Bitmap decodeBase64Bitmap(String base64) {
        Bitmap bitmap = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; the empty catch
            // below turns that into a null result.
            byte[] mgs = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a supported image format, which
            // also reaches the caller as null.
            bitmap = BitmapFactory.decodeByteArray(mgs, 0, mgs.length);
        } catch (Exception e) {
        }
        return bitmap;
    }
}
