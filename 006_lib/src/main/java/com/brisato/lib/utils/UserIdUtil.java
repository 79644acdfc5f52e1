package com.brisato.lib.utils;

import android.content.Context;

import java.util.UUID;

/**
 * A random id made once per install and kept, that stands for this user in server requests.
 */
public final class UserIdUtil {

    public static synchronized String getUserId(Context context) {
        PrefStore store = new PrefStore(context, "brisato_user");
        String id = store.getString("user_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.putString("user_id", id);
        }
        return id;
    }
}
