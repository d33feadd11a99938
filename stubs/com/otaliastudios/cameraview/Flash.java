package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView's Flash (the camera device is not rebuilt): the flash mode.
 */
public enum Flash {
    /**
     * CameraView's Flash also has AUTO and TORCH; this stub has only OFF and ON.
     */
    OFF, ON
}
