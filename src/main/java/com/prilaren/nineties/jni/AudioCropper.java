/*
 * Wraps a native audio handle that opens one source file and can report its duration, read frames
 * from a prepared position, return PCM samples over a time range and save a time range to another
 * file. The constructor opens the file right after NativeObject's constructor has created the
 * handle. Every public method first checks for a zero handle, which means creation failed or
 * destroy ran, and then returns 0, null or -1 instead of calling native code. Each long time is
 * divided by _1_SEC_ before crossing to native code, so 2500000 becomes 2.5.
 */
package com.prilaren.nineties.jni;

public class AudioCropper extends NativeObject {
    public static double _1_SEC_ = 1e6;

    public AudioCropper(String path) {
        // A negative result from opening the file destroys the handle at once, so the object
        // survives but every later call takes its zero-handle fallback.
        if (nativeSetDataSource(nativeObj, path) < 0) {
            destroy();
        }
    }

    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long ptr);

    private native int nativeSetDataSource(long ptr, String path);

    private native double nativeGetDuration(long ptr);

    private native void nativePreparePlay(long ptr, double time);

    private native byte[] nativeReadFrame(long ptr);

    private native short[] nativeGetPCMArray(long ptr, double startTime, double endTime, int count);

    private native int nativeSaveCrop(long ptr, String dstPath, double time1, double time2);

    public double getDuration() {
        return nativeObj == 0 ? 0 : nativeGetDuration(nativeObj);
    }

    /**
     * This is synchronized on the same lock as NativeObject.destroy, so the handle cannot be freed
     * in the middle of a PCM read.
     */
    public synchronized short[] getPCMArray(long time1, long time2, int count) {
        return nativeObj == 0 ? null :
                nativeGetPCMArray(nativeObj, time1/_1_SEC_, time2/_1_SEC_, count);
    }

    public void prepare(long time) {
        if (nativeObj == 0) return;
        nativePreparePlay(nativeObj, time/_1_SEC_);
    }

    public byte[] readNextFrame() {
        return nativeObj == 0 ? null :
                nativeReadFrame(nativeObj);
    }

    public int saveCrop(String dstPath, long time1, long time2) {
        return nativeObj == 0 ? -1 :
                nativeSaveCrop(nativeObj, dstPath, time1/_1_SEC_, time2/_1_SEC_);
    }
}
