package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView's Audio (the camera device is not rebuilt): whether videos record sound.
 */
public enum Audio {
    OFF, ON
}
