package com.prilaren.nineties.jni;

public abstract class NativeObject implements INativeDestroy {
    public long nativeObj;

    /**
     * nativeInit runs during the super constructor, before subclass fields are initialised.
     */
    public NativeObject() {
        nativeObj = nativeInit();
    }

    /**
     * Zeroing the handle makes repeated destroy calls harmless and turns later calls into no-ops.
     */
    public void destroy() {
        if (nativeObj == 0) return;
        nativeDestroy(nativeObj);
        nativeObj = 0;
    }

    public long getNativeObj() {
        return nativeObj;
    }
}
