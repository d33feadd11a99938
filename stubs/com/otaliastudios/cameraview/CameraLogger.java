package com.otaliastudios.cameraview;

import android.util.Log;

/**
 * Stand-in for CameraView's CameraLogger (the camera device is not rebuilt): the camera view's
 * log, which drops messages below the set level.
 */
public final class CameraLogger {

    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_ERROR = 3;

    private static int level = LEVEL_ERROR;

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    static void log(int messageLevel, String message) {
        if (messageLevel >= level) {
            Log.println(messageLevel == LEVEL_ERROR ? Log.ERROR : Log.INFO, "CameraView", message);
        }
    }
}
