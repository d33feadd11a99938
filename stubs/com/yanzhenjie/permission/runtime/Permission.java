package com.yanzhenjie.permission.runtime;

import android.Manifest;

/**
 * Replacement for AndPermission's Permission (not served by any registry): the permission groups
 * the app asks for.
 */
public final class Permission {

    public static final class Group {

        public static final String[] STORAGE = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
