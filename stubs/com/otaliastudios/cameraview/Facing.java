package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView's Facing (the camera device is not rebuilt): the camera facing.
 */
public enum Facing {
    BACK, FRONT
}
