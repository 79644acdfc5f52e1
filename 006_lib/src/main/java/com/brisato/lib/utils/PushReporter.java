package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;

import com.brisato.lib.controller.GlobalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push statistics of the push service. Each operation on a push (shown, opened, downloaded,
 * installed, cancelled ...) is kept as {"id", "op", "time"} in the "push_reporter" prefs until
 * reportCheck sends the batch (task 6). The gid is the id the server gives a package on this
 * device (task 5); the one of this app's own package is the reporter's gid.
 */
final class PushReporter implements DownloadTaskListener {
    private final Context mContext;
    private final PushDataInfoManager manager;
    private final PrefStore store;
    private SdkNetworkManager network;
    /** number of items in the batch being sent */
    private int sendingCount = 0;

    static PushReporter create(Context context, Handler handler, PushDataInfoManager manager) {
        return new PushReporter(context, handler, manager);
    }

    private PushReporter(Context context, Handler handler, PushDataInfoManager manager) {
        mContext = context.getApplicationContext();
        this.manager = manager;
        store = new PrefStore(context, "push_reporter");
        network = SdkNetworkManager.create(handler, context);
        network.addStateListener(this);
    }

    /**
     * Asks the server for the unit's gid; the answer is stored in the unit.
     */
    synchronized void prepareUnit(PushPkgUnit unit) {
        if (network != null && unit != null) {
            network.requestGenId(UserIdUtil.getUserId(mContext), unit);
        }
    }

    /**
     * The gid of this app's own package, "-1" until the server has given one.
     */
    String nextGid() {
        return store.getString("gid", "-1");
    }

    /**
     * Asks the server again for this app's gid; the stored one stays until the answer comes.
     */
    void resetGid() {
        prepareUnit(manager.getPkgUnit(null));
    }

    synchronized void reportStat(long id, int op) {
        try {
            JSONArray items = loadItems();
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("op", op);
            item.put("time", System.currentTimeMillis());
            items.put(item);
            store.putString("stat_items", items.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the kept items, if any, to the server.
     */
    synchronized void reportCheck() {
        JSONArray items = loadItems();
        if (network == null || items.length() == 0) {
            return;
        }
        long gid = -1;
        try {
            gid = Long.parseLong(nextGid());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        sendingCount = items.length();
        network.sendMessage(gid, items.toString(), manager.getPkgUnit(null), UserIdUtil.getUserId(mContext));
    }

    synchronized void exit() {
        if (network != null) {
            network.releaseAll();
            network = null;
        }
    }

    private JSONArray loadItems() {
        String saved = store.getString("stat_items");
        try {
            return saved == null ? new JSONArray() : new JSONArray(saved);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * A gid answer is a positive number; a sent batch is dropped from the kept items, keeping
     * those added since.
     */
    @Override
    public synchronized void onNetworkTaskStateChanged(int taskId, String token, int state, NetworkTask task) {
        if (state != 0 || task == null) {
            return;
        }
        if (taskId == 5 && task.attach instanceof PushPkgUnit && task.getResult() != null) {
            PushPkgUnit unit = (PushPkgUnit) task.attach;
            try {
                long gid = Long.parseLong(task.getResult().trim());
                if (gid > 0) {
                    unit.setGid(String.valueOf(gid));
                    if (mContext.getPackageName().equals(unit.packageName)) {
                        store.putString("gid", String.valueOf(gid));
                    }
                }
            } catch (NumberFormatException e) {
                GlobalLog.e("INVALID GID: " + task.getResult());
            }
        } else if (taskId == 6) {
            JSONArray items = loadItems();
            JSONArray rest = new JSONArray();
            for (int i = sendingCount; i < items.length(); i++) {
                rest.put(items.opt(i));
            }
            sendingCount = 0;
            store.putString("stat_items", rest.toString());
        }
    }
}
