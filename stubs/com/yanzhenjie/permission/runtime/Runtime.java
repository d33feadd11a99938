/*
 * Reads the app's requested permissions from the package manager once into a static list, then
 * checks every asked permission against it before building a PermissionRequest for the same
 * activity.
 */
package com.yanzhenjie.permission.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Replacement for AndPermission's Runtime (not served by any registry): starts a request for
 * runtime permissions, which must all be declared in the manifest.
 */
public class Runtime {

    /** The manifest's permissions, read once. */
    private static List<String> sAppPermissions;

    private final Activity activity;

    public Runtime(Activity activity) {
        this.activity = activity;
    }

    /** Fails fast when a permission is not declared in the manifest. */
    public PermissionRequest permission(String... permissions) {
        if (sAppPermissions == null) {
            sAppPermissions = getManifestPermissions(activity);
        }
        if (permissions.length == 0) {
            throw new IllegalArgumentException("Please enter at least one permission.");
        }
        for (String permission : permissions) {
            if (!sAppPermissions.contains(permission) && (!"com.android.voicemail.permission.ADD_VOICEMAIL".equals(permission)
                    || !sAppPermissions.contains("android.permission.ADD_VOICEMAIL"))) {
                throw new IllegalStateException(String.format("The permission %1$s is not registered in manifest.xml",
                        permission));
            }
        }
        return new PermissionRequest(activity, permissions);
    }

    private static List<String> getManifestPermissions(Context context) {
        try {
            String[] requestedPermissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestedPermissions == null || requestedPermissions.length == 0) {
                throw new IllegalStateException("You did not register any permissions in the manifest.xml.");
            }
            return Collections.unmodifiableList(Arrays.asList(requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package name cannot be found.");
        }
    }
}
