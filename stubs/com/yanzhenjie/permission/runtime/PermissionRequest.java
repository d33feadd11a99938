package com.yanzhenjie.permission.runtime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.yanzhenjie.permission.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for AndPermission's PermissionRequest (not served by any registry): reports at once
 * when every permission is granted, otherwise asks for them through a headless support Fragment
 * added to the activity, whose onRequestPermissionsResult reports the answer.
 */
public class PermissionRequest {

    private static final String TAG = "AndPermission.RequestFragment";
    private static final int REQUEST_CODE = 1;

    private final Activity activity;
    private final String[] permissions;
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    PermissionRequest(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public PermissionRequest onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public PermissionRequest onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    public void start() {
        if (deniedPermissions().isEmpty()) {
            dispatch();
            return;
        }
        // This cast fails for an activity that is not a FragmentActivity, while AndPermission.with
        // itself accepts any Activity.
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    private List<String> deniedPermissions() {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list;
    }

    /** onGranted with all the permissions when none is denied, else onDenied with the denied. */
    private void dispatch() {
        List<String> deniedList = deniedPermissions();
        if (deniedList.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.onAction(deniedList);
        }
    }

    /** Receives the answer to the request and removes itself. */
    public static class RequestFragment extends Fragment {

        PermissionRequest request;

        public RequestFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.dispatch();
        }
    }
}
