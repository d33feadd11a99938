package com.otaliastudios.cameraview;

/**
 * Stand-in for CameraView's VideoQuality (the camera device is not rebuilt): the video size limit.
 */
public enum VideoQuality {
    /**
     * CameraView's VideoQuality has more values, such as LOWEST, HIGHEST and MAX_720P; this stub
     * has only these two.
     */
    MAX_480P, MAX_1080P
}
