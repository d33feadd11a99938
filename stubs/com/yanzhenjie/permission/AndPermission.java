package com.yanzhenjie.permission;

import android.app.Activity;

import com.yanzhenjie.permission.runtime.Runtime;

/**
 * Replacement for the AndPermission library (not served by any registry): the entry point of
 * `AndPermission.with(activity).runtime().permission(...)...start()`.
 */
public class AndPermission {

    private final Activity activity;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    /** Runtime (dangerous) permissions of this activity. */
    public Runtime runtime() {
        return new Runtime(activity);
    }
}
