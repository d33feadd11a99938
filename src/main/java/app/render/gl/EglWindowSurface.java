package app.render.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over a Surface (a view's, or an encoder's input), drawn with an EglCore's
 * context. The constructor throws when EGL cannot make the surface.
 */
public class EglWindowSurface {
    public EglCore eglCore;
    public EGLSurface eglSurface;
    public Surface surface;
    public boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.eglDisplay, eglCore.eglConfig, surface,
                surfaceAttribs, 0);
        EglCore.checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglCore.eglDisplay, eglSurface, eglSurface, eglCore.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(eglCore.eglDisplay, eglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(eglCore.eglDisplay, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (releaseSurface && surface != null) {
            surface.release();
        }
    }
}
