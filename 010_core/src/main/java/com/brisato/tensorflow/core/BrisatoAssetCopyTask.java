/*
 * Loads a label text file and a model file from Android assets on a background thread and reports
 * to a BrisatoAssetCopyListener on the main thread. doInBackground fills the shared labels field
 * line by line and reads the model into bytes; onPostExecute calls onSuccess only when those bytes
 * are non-null, otherwise onFailed.
 */
package com.brisato.tensorflow.core;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Vector;

//model file copy from assets to memory
public class BrisatoAssetCopyTask  extends AsyncTask<Void,Void,byte[]> {

    /**
     * Held weakly so the task does not keep the AssetManager alive; once it is cleared,
     * doInBackground returns null, which becomes onFailed.
     */
    private WeakReference<AssetManager> assetManagerWr;

    private String mLabelFileName = "";
    private String mModelFileName = "";

    Vector<String> labels = null;

    private BrisatoAssetCopyListener copyListener;
    public BrisatoAssetCopyTask(AssetManager mgr, String labelFileName,String modelFileName,BrisatoAssetCopyListener copyListener ){

        mLabelFileName = labelFileName;
        mModelFileName = modelFileName;
        assetManagerWr = new WeakReference<AssetManager>(mgr);
        this.copyListener = copyListener;
    }

    @Override
    protected void onPostExecute(byte[] bytes) {

        if(copyListener != null) {
            if(bytes != null) {
                copyListener.onSuccess(labels, bytes);
            } else {
                copyListener.onFailed();
            }
        }

    }

    @Override
    protected byte[] doInBackground(Void... params) {

        if(assetManagerWr.get() == null) return null;

        try {
            // Created before the label file is opened, so if reading it fails, onSuccess still
            // gets the lines read so far, possibly none.
            labels = new Vector<>();

            InputStream labelsInput = assetManagerWr.get().open(mLabelFileName);

            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(labelsInput));
            String line;
            while ((line = br.readLine()) != null) {
                labels.add(line);
            }
            br.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("tensorflow", e.getLocalizedMessage());
        }

        byte[] fileData = null;

        try {
            InputStream inputStream = assetManagerWr.get().open(mModelFileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 16384-byte chunks until read returns -1, so a model of any size ends up
            // whole in out.
            byte[] buf = new byte[16384];
            int iLen;
            while ((iLen = inputStream.read(buf)) != -1) {
                out.write(buf, 0, iLen);
            }
            inputStream.close();
            fileData = out.toByteArray();

        }catch (Exception e) {
            e.printStackTrace();
            Log.e("tensorflow", e.getLocalizedMessage());
        }

        return fileData;
    }
}
