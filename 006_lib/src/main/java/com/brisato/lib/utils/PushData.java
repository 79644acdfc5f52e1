package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * One push message from the server. Types: 1 link or notice, 2 and 3 app to install, 4 update,
 * 5 forced update, 6 install message. Two push data are equal when their ids are.
 */
public class PushData {
    public static final int[] PUSH_DATA_TYPES = {1, 2, 3, 4, 5, 6};

    public long id = -1;
    public int type = -1;
    public long imgId = -1;
    public long bigimgId = -1;
    public String title;
    public String content;
    public String url;
    public String packageName;
    public int version;
    public String fullContent;
    public String md5Img;
    public String md5ImgBig;
    public String md5File;
    public long extime;
    /** package whose push list holds this data */
    public String belongPkg;
    /** path of the downloaded APK, once known */
    public String filepath;
    /** images are fetched again even when present */
    public boolean resUpdate = false;
    /** a retry of the failed APK download is already scheduled */
    public boolean retryScheduled = false;

    public PushData() {
    }

    public PushData(long id, int type, long imgId, long bigImgId, String title, String content,
            String url, String packageName, int version, String fullContent, String md5Img,
            String md5BigImg, String md5File, long exTime, String belongPkg) {
        this.id = id;
        updateData(type, imgId, bigImgId, title, content, url, packageName, version, fullContent,
                md5Img, md5BigImg, md5File, exTime, belongPkg);
    }

    public PushData(PushData data) {
        this(data.getBundle());
        retryScheduled = data.retryScheduled;
    }

    /**
     * A null bundle leaves an empty push (id and type -1).
     */
    public PushData(Bundle b) {
        if (b == null) {
            return;
        }
        id = b.getLong("id", -1);
        updateData(b.getInt("type", -1), b.getLong("imgid", -1), b.getLong("bigimgid", -1),
                b.getString("title"), b.getString("content"), b.getString("url"),
                b.getString("packagename"), b.getInt("version"), b.getString("fullcontent"),
                b.getString("md5img"), b.getString("md5bigimg"), b.getString("md5file"),
                b.getLong("extime"), b.getString("belongpkg"));
        filepath = b.getString("filepath");
        resUpdate = b.getBoolean("resupdate");
    }

    public final void updateData(int type, long imgId, long bigImgId, String title, String content,
            String url, String packageName, int version, String fullContent, String md5Img,
            String md5BigImg, String md5File, long exTime, String belongPkg) {
        this.type = type;
        this.imgId = imgId;
        this.bigimgId = bigImgId;
        this.title = title;
        this.content = content;
        this.url = url;
        this.packageName = packageName;
        this.version = version;
        this.fullContent = fullContent;
        this.md5Img = md5Img;
        this.md5ImgBig = md5BigImg;
        this.md5File = md5File;
        this.extime = exTime;
        this.belongPkg = belongPkg;
    }

    public Bundle getBundle() {
        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putInt("type", type);
        b.putLong("imgid", imgId);
        b.putLong("bigimgid", bigimgId);
        b.putString("title", title);
        b.putString("content", content);
        b.putString("url", url);
        b.putString("packagename", packageName);
        b.putInt("version", version);
        b.putString("fullcontent", fullContent);
        b.putString("md5img", md5Img);
        b.putString("md5bigimg", md5ImgBig);
        b.putString("md5file", md5File);
        b.putLong("extime", extime);
        b.putString("belongpkg", belongPkg);
        b.putString("filepath", filepath);
        b.putBoolean("resupdate", resUpdate);
        return b;
    }

    public long getId() {
        return id;
    }

    /**
     * Token of this push's APK download.
     */
    public String getDownloadFileToken() {
        return "download:" + id;
    }

    /**
     * Token of this push's small or big image download.
     */
    public String getDownloadImgToken(boolean big) {
        return (big ? "download:bigimg:" : "download:img:") + id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PushData && ((PushData) obj).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "PushData [id=" + id + ", type=" + type + ", imgId=" + imgId + ", bigimgId=" + bigimgId
                + ", title=" + title + ", url=" + url + ", packageName=" + packageName
                + ", version=" + version + ", extime=" + extime + ", belongPkg=" + belongPkg
                + ", filepath=" + filepath + "]";
    }
}
