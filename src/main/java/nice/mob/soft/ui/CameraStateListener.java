package nice.mob.soft.ui;

import d.h.a.t;

/**
 * Registered with the camera view in CameraActivity.initViews; it keeps the activity so that
 * callbacks can reach it.
 */
public class CameraStateListener extends t {
    private final CameraActivity activity;

    public CameraStateListener(CameraActivity activity) {
        this.activity = activity;
    }

}
