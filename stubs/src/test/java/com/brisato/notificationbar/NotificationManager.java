// Stand-in for the system notification bar that the ROM ships as
// system/etc/notification/notificationbar.jar; BrisatoUnityNotification loads this class by name
// from that jar. It shows a notification row in an XAndroidView and records what the row receives.
package com.brisato.notificationbar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import x.core.ui.view.XAndroidView;

public class NotificationManager {
    public static final List<String> heard = new ArrayList<>();
    private final XAndroidView view;

    public NotificationManager(Context context) {
        view = new XAndroidView(context);
        TextView row = new TextView(context);
        row.setText("1 new notification");
        row.setOnClickListener(v -> heard.add("click"));
        row.setOnHoverListener((v, e) -> heard.add("hover " + MotionEvent.actionToString(e.getAction())));
        view.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public XAndroidView getXAndroidView() {
        return view;
    }

    public void unbandregist() {
        heard.add("unregistered");
    }
}
