package com.otaliastudios.cameraview;

import java.io.File;

/**
 * Stand-in for CameraView's CameraListener (the camera device is not rebuilt): the captures the
 * camera view hands back, on the main thread.
 */
public abstract class CameraListener {

    /** A picture was taken; jpeg holds its JPEG bytes. */
    public void onPictureTaken(byte[] jpeg) {
    }

    /** A video capture was stopped; video is the file it was written to. */
    public void onVideoTaken(File video) {
    }
}
