/*
 * Holds one finger as a tip point, four vectors and up to ten slip points, all Vector3, and
 * converts it to and from an Android Bundle and to JSON. The Bundle keys are finger_top, vector0
 * to vector3 and slips0 to slips9, so a Bundle made by getBundle can be read back by the Bundle
 * constructor.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Finger {
    /**
     * Default sizes 4 and 10 match the fixed loops in getBundle; arrays given to setVectors or
     * setSlips are stored by reference and need at least that many entries for getBundle.
     */
    private Vector3 vectors[] = new Vector3[4];
    private Vector3 finger;
    private Vector3 slips[] = new Vector3[10];

    public Vector3 getFinger() {
        return finger;
    }

    public void setFinger(Vector3 finger) {
        this.finger = finger;
    }

    public Vector3[] getSlips() {
        return slips;
    }

    public void setSlips(Vector3[] slips) {
        this.slips = slips;
    }

    public Finger(Vector3[] vectors, Vector3 finger, Vector3[] slips) {
        this.setVectors(vectors);
        this.setFinger(finger);
        this.setSlips(slips);
    }

    public Finger(Bundle bundle) {
        // A null bundle leaves finger null and both arrays filled with nulls.
        if(bundle==null){
            return;
        }
        finger = new Vector3(bundle.getBundle("finger_top"));
        // All four vectors are built without checking that their key exists, while a slip stays
        // null when its key is missing.
        for (int i = 0; i < 4; i++) {
            vectors[i] = new Vector3(bundle.getBundle("vector"+i));
        }
        for (int i = 0; i < 10; i++) {
            if(bundle.getBundle("slips"+i)!=null){
                slips[i] = new Vector3(bundle.getBundle("slips"+i));
            }
        }
    }

    public Bundle getBundle() {
        Bundle b = new Bundle();
        // Null entries are skipped, so a partly filled finger round-trips through the Bundle
        // constructor with the same gaps in the slips.
        if (finger != null)
            b.putBundle("finger_top", finger.getBundle());
        for (int i = 0; i < 4; i++) {
            if (vectors[i] != null)
                b.putBundle("vector" + i, vectors[i].getBundle());
        }
        for (int i = 0; i < 10; i++) {
            if (slips[i] != null)
                b.putBundle("slips" + i, slips[i].getBundle());
        }
        return b;
    }

    public Vector3[] getVectors() {
        return vectors;
    }

    public void setVectors(Vector3[] vectors) {
        this.vectors = vectors;
    }

    @Override
    public String toString() {
        return "Finger{" +
                "vectors=" + Arrays.toString(vectors) +
                ", finger=" + finger +
                ", slips=" + Arrays.toString(slips) +
                '}';
    }

    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Requires finger to be set, since it is dereferenced directly here.
            jsonObject.put("finger", finger.getJSONArray());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray vectorsJSONArray = new JSONArray();
        for (int i = 0; i < vectors.length; i++) {
            try {
                // put(i, ...) places each entry at its own index and pads skipped null entries
                // with JSON null, so JSON positions line up with array positions.
                if (vectors[i] != null)
                    vectorsJSONArray.put(i, vectors[i].getJSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jsonObject.put("vectors", vectorsJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray slipsJSONArray = new JSONArray();
        for (int i = 0; i < slips.length; i++) {
            try {
                if (slips[i] != null)
                    slipsJSONArray.put(i, slips[i].getJSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jsonObject.put("slips", slipsJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
