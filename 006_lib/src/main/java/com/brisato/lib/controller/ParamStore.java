/*
 * Stores parameters as strings in a Hashtable and turns them into a Bundle: getSendBundle copies
 * each entry as a string and adds attachBundle under "attach". Every method locks the instance.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Hashtable;
import java.util.Map;

public class ParamStore {
    private Map params;
    private Bundle attachBundle = new Bundle();
    
    public ParamStore() {
        params = new Hashtable();
    }
    
    public final synchronized Bundle getSendBundle() {
        Bundle newData = new Bundle();
        if(params == null) {
            return newData;
        }
        for(Object s : params.keySet()) {
            String key = (String)s;
            if(key != null && params.get(key) != null) {
                newData.putString(key, (String)params.get(key));
            }
        }
        newData.putBundle("attach", attachBundle);
        return newData;
    }
    
    /**
     * Null values are skipped because Hashtable throws on a null value. Numbers and booleans are
     * stored as their text, for example 5 as "5" and true as "true".
     */
    public final synchronized void setString(String key,String value) {
        if(value == null) {
            return;
        }
        params.put(key, value);
    }
    
    public final synchronized void setInt(String key,int value) {
        params.put(key, (value + ""));
    }
    
    public final synchronized void setFloat(String key,float value) {
        params.put(key, (value + ""));
    }

    public final synchronized void setBoolean(String key,boolean value) {
        params.put(key, (value + ""));
    }
}
