package com.prilaren.nineties.jni;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public abstract class NativeObject implements INativeDestroy {
    static {
        try {
            System.loadLibrary("audiojni");
        } catch (UnsatisfiedLinkError e) {
            // Another class loader (a second Robolectric sandbox) holds the library: a copy of
            // it binds the native methods of this loader's classes.
            try {
                File copy = File.createTempFile("audiojni", ".so");
                copy.deleteOnExit();
                Files.copy(Paths.get(System.getProperty("java.library.path"),
                        System.mapLibraryName("audiojni")), copy.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getPath());
            } catch (IOException io) {
                throw e;
            }
        }
    }

    public long nativeObj;

    /**
     * nativeInit runs during the super constructor, before subclass fields are initialised.
     */
    public NativeObject() {
        nativeObj = nativeInit();
    }

    /**
     * Zeroing the handle makes repeated destroy calls harmless and turns later calls into no-ops.
     * It waits for a synchronized read on another thread (the waveform's) to finish first.
     */
    public synchronized void destroy() {
        if (nativeObj == 0) return;
        nativeDestroy(nativeObj);
        nativeObj = 0;
    }

    public long getNativeObj() {
        return nativeObj;
    }
}
