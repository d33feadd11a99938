/*
 * Contract for creating a native handle and freeing it by its value.
 */
package com.prilaren.nineties.jni;

public interface INativeDestroy {
    long nativeInit();

    void nativeDestroy(long ptr);
}
