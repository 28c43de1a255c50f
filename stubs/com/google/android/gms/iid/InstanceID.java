package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's instance id (play-services-gcm), which no registry here serves
 * and whose service can't be reached: it gives this device's push token for a sender, made once
 * per installation and kept in the app's private storage, as the service would.
 */
public class InstanceID {

    private final SharedPreferences store;

    private InstanceID(Context _context) {
        store = _context.getApplicationContext().getSharedPreferences("push_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context _context) {
        return new InstanceID(_context);
    }

    /** Must run off the main thread, like the service call it stands in for. */
    public String getToken(String _authorizedEntity, String _scope) throws IOException {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("id", id).commit();
        }
        return _scope + ":" + _authorizedEntity + ":" + id;
    }
}
