/*
 * Keeps a registry of PushPkgUnit objects keyed by package name. Only the list of names is
 * persisted, as one '|'-joined string under unit_list in a 'push_service' preference store. Most
 * calls resolve a unit through getPkgUnit, which maps a null name to the host app's package and
 * creates and caches missing units, then delegate to that unit. loadPushData rebuilds the map from
 * the stored list. syncPkgUnits reloads, merges bundle items, drops uninstalled apps, ensures the
 * host app's unit and saves. Lookups and removals by data id alone search every unit.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PushDataInfoManager {
    private static final String UNIT_LIST_KEY = "unit_list";
    private Context mContext;
    /**
     * Hashtable rejects null keys and values, so every name put here must be non-null.
     */
    Map pkgUnits;
    private PrefStore pushPrefs;

    static {
        new Object();
    }

    public PushDataInfoManager(Context context) {
        this.mContext = context.getApplicationContext();
        this.pkgUnits = new Hashtable();
        this.pushPrefs = new PrefStore(context, "push_service");
    }

    /**
     * A unit created here is cached but not added to the saved list until saveUnitList runs, so a
     * later loadPushData forgets it unless something saved in between.
     */
    public final PushPkgUnit getPkgUnit(String packageName) {
        if (this.mContext == null) {
            return null;
        }
        if (packageName == null) {
            packageName = this.mContext.getPackageName();
        }
        PushPkgUnit unit = (PushPkgUnit) this.pkgUnits.get(packageName);
        if (unit != null) {
            return unit;
        }
        unit = new PushPkgUnit(this.mContext, packageName);
        this.pkgUnits.put(packageName, unit);
        return unit;
    }

    public final void syncPkgUnits(List bundleList) {
        loadPushData();
        Iterator iter = bundleList.iterator();
        while (iter.hasNext()) {
            PushBundleItem item = (PushBundleItem) iter.next();
            String pkg = item.packageName;
            String channelCode = item.channelCode;
            int versionId = item.versionId;
            int apkCode = item.apkCode;
            // Items are merged only when package and channel are present, the version is positive
            // and the package is not already known, so a reloaded unit keeps its own settings. An
            // item with versionId 0 is skipped.
            if (pkg != null && channelCode != null && versionId > 0 && !this.pkgUnits.containsKey(pkg)) {
                PushPkgUnit pkgUnit = new PushPkgUnit(this.mContext, pkg);
                pkgUnit.setChannelCode(channelCode);
                pkgUnit.setVersionId(versionId);
                pkgUnit.setApkCode(apkCode);
                this.pkgUnits.put(pkg, pkgUnit);
            }
        }
        // drop units whose app is no longer installed
        Iterator iterator = getAllPkgUnits().iterator();
        // Removing from the map inside this loop works because getAllPkgUnits returned a separate
        // list.
        while (iterator.hasNext()) {
            PushPkgUnit pu = (PushPkgUnit) iterator.next();
            String pknName = pu.packageName;
            boolean installed = pknName != null && BTUtil.isExistApp(this.mContext, pknName);
            if (!installed) {
                pu.clear();
                this.pkgUnits.remove(pu.packageName);
            }
        }
        // After the sync the host app's own unit is always present, even when the stored list and
        // bundle list lack it.
        if (!this.pkgUnits.containsKey(this.mContext.getPackageName())) {
            PushPkgUnit unit = new PushPkgUnit(this.mContext, this.mContext.getPackageName());
            this.pkgUnits.put(unit.packageName, unit);
        }
        saveUnitList();
    }

    /**
     * Because getPkgUnit creates missing units, an unknown name is created, cleared, removed and
     * then the list is saved; a null name removes the host app's unit.
     */
    public final void removePkgUnit(String pacakge) {
        PushPkgUnit pkgUnit = getPkgUnit(pacakge);
        if (pkgUnit != null) {
            pkgUnit.clear();
            this.pkgUnits.remove(pkgUnit.packageName);
            saveUnitList();
        }
    }

    /**
     * Returns a new list each call, in Hashtable iteration order, so callers may change the map
     * while walking it.
     */
    public final List getAllPkgUnits() {
        List list = new ArrayList();
        list.addAll(this.pkgUnits.values());
        return list;
    }

    public final void saveUnitList() {
        List list = getAllPkgUnits();
        String out = "";
        if (list != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                PushPkgUnit pkg = (PushPkgUnit) iter.next();
                if (pkg != null) {
                    // Every name gets a trailing separator: units "a" and "b" are stored as
                    // "a|b|", and an empty map stores "".
                    out = out + pkg.packageName + "|";
                }
            }
        }
        this.pushPrefs.putString(UNIT_LIST_KEY, out);
    }

    public final void loadPkgPushData(String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            unit.loadPushData();
        }
    }

    public final void loadPushData() {
        String data = this.pushPrefs.getString(UNIT_LIST_KEY);
        // With nothing stored the current map is kept unchanged.
        if (data != null) {
            // split drops trailing empty strings, so "a|b|" gives ["a", "b"], while "" gives [""],
            // which the length check then skips.
            String[] array = data.split("\\|");
            // Clearing before refilling discards units that existed only in memory, including
            // settings set on them since the last load.
            this.pkgUnits.clear();
            if (array != null && array.length > 0) {
                String[] strArr = array;
                int length = array.length;
                for (int i = 0; i < length; i++) {
                    String pkg = strArr[i];
                    if (pkg != null && pkg.length() > 0) {
                        PushPkgUnit pkgUnit = new PushPkgUnit(this.mContext, pkg);
                        this.pkgUnits.put(pkg, pkgUnit);
                    }
                }
            }
            // A stored list with no usable names still yields the host app's unit.
            if (this.pkgUnits.size() == 0) {
                PushPkgUnit unit = new PushPkgUnit(this.mContext, this.mContext.getPackageName());
                this.pkgUnits.put(unit.packageName, unit);
            }
        }
    }

    /**
     * Returns the first unit's match in map iteration order, or null when no unit holds the id.
     */
    public final PushData getPushData(long dataId) {
        List<PushPkgUnit> list = new ArrayList();
        list.addAll(this.pkgUnits.values());
        for (PushPkgUnit pu : list) {
            PushData data;
            if (pu != null) {
                data = pu.getPushData(dataId);
                if (data != null) {
                    return data;
                }
            }
        }
        return null;
    }

    public final PushData getPushData(long dataId, String pkg) {
        PushPkgUnit pkgUnit = getPkgUnit(pkg);
        return pkgUnit == null ? null : pkgUnit.getPushData(dataId);
    }

    public final void savePushData(PushData data, String pkg) {
        if (data != null) {
            // Data with a negative id or type is ignored without notice.
            if (data.id >= 0 && data.type >= 0) {
                PushPkgUnit unit = getPkgUnit(pkg);
                if (unit != null) {
                    unit.savePushData(data);
                }
            }
        }
    }

    public final List getAllPushData(String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        return unit != null ? unit.getAllPushData() : new ArrayList();
    }

    public final void updatePushData(PushData data, String pkg) {
        if (data != null) {
            // Same guard as savePushData: a negative id or type skips the update.
            if (data.id >= 0 && data.type >= 0) {
                PushPkgUnit unit = getPkgUnit(pkg);
                if (unit != null) {
                    unit.updatePushData(data);
                }
            }
        }
    }

    public final void cleanupOldFiles(String pkg) {
        long due;
        PushPkgUnit unit;
        File[] files;
        // Reads the time of the last scan, shared by all packages.
        long lastCheck = this.pushPrefs.getLong("is_check_files");
        // runs at most once every two hours
        if (System.currentTimeMillis() - lastCheck < 7200000L) {
            due = 0;
        } else {
            due = 1;
        }
        if (due != 0) {
            // The timestamp is written before scanning, even if no unit is found, so the next call
            // within two hours does nothing.
            this.pushPrefs.putLong("is_check_files", System.currentTimeMillis());
            unit = getPkgUnit(pkg);
            if (unit != null) {
                File file = new File(unit.filesDir);
                if (file.exists()) {
                    files = file.listFiles();
                    if (files != null && files.length > 0) {
                        File[] fileArr = files;
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            file = fileArr[i];
                            String name = file.getName();
                            if (name.endsWith(".apk") || name.endsWith(".temp")) {
                                // The id is the name part before the first dot: "1234.apk" gives
                                // 1234. Names starting with a dot are skipped, and names like
                                // "x.apk" fail to parse and are only logged.
                                int ch = name.indexOf(".");
                                if (ch > 0) {
                                    name = name.substring(0, ch);
                                    try {
                                        // files of unknown push data are deleted once older than a day
                                        long dataId = Long.parseLong(name);
                                        if (dataId > 0) {
                                            PushData data = unit.getPushData(dataId);
                                            long lastModified = file.lastModified();
                                            if (data == null && System.currentTimeMillis() - lastModified >= 86400000L) {
                                                file.delete();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Images are scanned only when the files folder exists, and an image for an
                    // unknown id is deleted at once, with no age check.
                    File imgFile = new File(unit.imgDir);
                    files = imgFile.listFiles();
                    if (files != null && files.length > 0) {
                        File[] fileArr = files;
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            file = fileArr[i];
                            String name = file.getName();
                            if (name.endsWith(".png") || name.endsWith(".temp")) {
                                int ch = name.indexOf(".");
                                if (ch > 0) {
                                    name = name.substring(0, ch);
                                    try {
                                        long downloadId = Long.parseLong(name);
                                        if (downloadId > 0 && unit.getPushData(downloadId) == null) {
                                            file.delete();
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the id from every unit, since the owning package is not given; negative ids are
     * ignored.
     */
    public final void removePushData(long dataId, boolean cancel) {
        if (dataId >= 0) {
            List<PushPkgUnit> list = new ArrayList();
            list.addAll(this.pkgUnits.values());
            for (PushPkgUnit unit : list) {
                if (unit != null) {
                    unit.removePushData(dataId, cancel);
                }
            }
        }
    }

    public final PushData getUpdateMsg(String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            return unit.getUpdateMsg();
        }
        return null;
    }

    /**
     * Gives 0 when there is no unit to check against.
     */
    final int getPushStatus(PushData data, String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            return unit.checkPushValidity(data);
        }
        return 0;
    }

    final int canPush(PushData data, String pkg) {
        // In debug mode push is always allowed and the unit's tryGenUpdateMsg is not run.
        if (BrisatoConfig.getInstance().DEBUG) {
            return 1;
        }
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            return unit.tryGenUpdateMsg(data);
        }
        return 0;
    }

    public final void clearPushDataByPackageName(String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            unit.clearPushDataByPackageName(pkg);
        }
    }

    public final List getBigImgList(String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            return unit.getBigImgList();
        }
        return new ArrayList();
    }

    public final void setVersionId(int id, String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            unit.setVersionId(id);
        }
    }

    public final void setApkCode2(int code, String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            unit.setApkCode(code);
        }
    }

    public final void setChannelCode2(String channelCode, String pkg) {
        PushPkgUnit unit = getPkgUnit(pkg);
        if (unit != null) {
            unit.setChannelCode(channelCode);
        }
    }

    public final String getChannelCode(String packageName) {
        // Always looks up the host app's unit, whatever packageName is passed; "N0000" comes back
        // only when no unit can be made.
        PushPkgUnit pu = getPkgUnit(null);
        return pu != null ? pu.getChannelCode() : "N0000";
    }

    public final void setIconResId(int id, String packageName) {
        // Like getChannelCode, this works on the host app's unit and ignores packageName.
        PushPkgUnit unit = getPkgUnit(null);
        if (unit != null) {
            unit.setIconResId(id);
        }
    }

    public final int getIconResId(String packageName) {
        PushPkgUnit unit = getPkgUnit(null);
        return unit != null ? unit.getIconResId() : 0;
    }

    /**
     * For a known package only the gid changes, and the list is not re-saved. A new unit takes its
     * apk code from the installed package and its channel and version from BrisatoConfig, and the
     * list is then saved.
     */
    public final void addUnit(String pkg, String gid) {
        // pkg must not be null, since Hashtable.containsKey rejects null keys.
        if (this.pkgUnits.containsKey(pkg)) {
            PushPkgUnit pu = (PushPkgUnit) this.pkgUnits.get(pkg);
            if (pu != null) {
                GlobalLog.v("UPDATE GID: " + gid);
                pu.setGid(gid);
                return;
            }
            return;
        }
        PushPkgUnit unit = new PushPkgUnit(this.mContext, pkg);
        unit.setApkCode(BTUtil.getAPKVersion(this.mContext, pkg));
        unit.setChannelCode(BrisatoConfig.getInstance().CHANNEL_CODE);
        unit.setVersionId(BrisatoConfig.getInstance().BRISATO_CODE);
        unit.setGid(gid);
        this.pkgUnits.put(pkg, unit);
        Log.v("PushDataInfoManager", "ADD UNIT: " + unit);
        saveUnitList();
    }

    public final PushData getInstallMsg() {
        // Install messages are read only from the host app's own unit.
        PushPkgUnit unit = getPkgUnit(this.mContext.getPackageName());
        if (unit != null) {
            return unit.getInstallMsg();
        }
        return null;
    }
}
