package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView's SessionType (the camera device is not rebuilt): what a capture takes.
 */
public enum SessionType {
    PICTURE, VIDEO
}
