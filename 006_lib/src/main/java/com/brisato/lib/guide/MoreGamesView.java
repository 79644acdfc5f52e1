/*
 * Shows a full-screen web page in the activity, with a centered loading label on top that is
 * hidden once page progress reaches 100. The page address starts as a fixed default and is
 * replaced by the launching intent's "url" extra when that extra is present. Controller key 109
 * and the back key finish the activity and report the event as consumed. onBackPressed does
 * nothing itself. Attaching a controller switches it to D-pad mode 0.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerHelper;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * @hide
 */
public final class MoreGamesView implements GuideView {

    private Activity activity = null;
    private WebView webView = null;
    private TextView loadingText = null;
    /**
     * This is the default page; show overwrites it with the intent extra before loading.
     */
    private String url = "http://push.example:8080/moregames/index.html";

    public MoreGamesView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        if (activity == null) {
            return;
        }
        // The FrameLayout stacks the label over the web view. Both are added before the content
        // view is set.
        FrameLayout layout = new FrameLayout(activity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(frameLayoutParams);
        webView = new WebView(activity);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        layout.addView(webView);
        loadingText = new TextView(activity);
        FrameLayout.LayoutParams frameLayoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams2.gravity = Gravity.CENTER;
        loadingText.setLayoutParams(frameLayoutParams2);
        loadingText.setTextColor(Color.GRAY);
        // string id 6 is the loading text
        loadingText.setText(ControllerHelper.getString(activity, 6));
        loadingText.setTextSize(16);
        layout.addView(loadingText);
        activity.setContentView(layout);

        Intent intent = activity.getIntent();
        String extraUrl = intent.getStringExtra("url");
        // An absent extra comes back as null and keeps the default address.
        if (extraUrl != null) {
            this.url = extraUrl;
        }
        WebSettings webSetting = webView.getSettings();
        // JavaScript runs in the page, while file-scheme access is turned off both for the view
        // and for pages loaded from file URLs.
        webSetting.setUseWideViewPort(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a progress of exactly 100 hides the label. If the load never completes, the
                // label stays visible over the page.
                if (newProgress == 100) {
                    if (loadingText != null) {
                        loadingText.setVisibility(View.GONE);
                    }
                }
            }
        };
        webView.setWebChromeClient(wvcc);
        // Loading starts after the settings and the progress client are set, so both apply to this
        // load.
        webView.loadUrl(url);
    }

    @Override
    public boolean onControllerKey(ControllerKeyEvent event) {
        // Returns true so the key is reported as consumed; all other codes return false.
        if (event.getKeyCode() == 109) {
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false without finishing; the back key is handled in onKeyEvent instead.
        return false;
    }

    @Override
    public void onDestory() {
    }

    @Override
    public void attachController(ControllerService controller) {
        if (controller != null) {
            controller.getDpadService().startDpadMode(0);
        }
    }

    @Override
    public void attachRecommend(BrisatoRecomdService intance) {
        // Do Nothing
    }
}
