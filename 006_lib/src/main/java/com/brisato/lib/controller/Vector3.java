package com.brisato.lib.controller;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A 3D vector of a hand skeleton, kept in a Bundle under "x", "y" and "z".
 */
public final class Vector3 {
    public float x;
    public float y;
    public float z;

    /**
     * A null bundle gives the zero vector.
     */
    public Vector3(Bundle bundle) {
        if (bundle != null) {
            x = bundle.getFloat("x");
            y = bundle.getFloat("y");
            z = bundle.getFloat("z");
        }
    }

    public Bundle getBundle() {
        Bundle b = new Bundle();
        b.putFloat("x", x);
        b.putFloat("y", y);
        b.putFloat("z", z);
        return b;
    }

    /**
     * [x, y, z]; throws for a value that is not a finite number.
     */
    public JSONArray getJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        array.put((double) x);
        array.put((double) y);
        array.put((double) z);
        return array;
    }

    @Override
    public String toString() {
        return "Vector3 [" + x + ", " + y + ", " + z + "]";
    }
}
