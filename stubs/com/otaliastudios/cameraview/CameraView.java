package com.otaliastudios.cameraview;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.render.encode.Mp4Encoder;
import app.render.encode.VideoEncoder;
import app.render.gl.EglCore;
import app.render.gl.EglWindowSurface;

/**
 * Stand-in for CameraView 1.x's CameraView: the camera is a device and is not rebuilt. It keeps
 * the settings the app makes, opens once the camera (and, for videos with sound, the microphone)
 * permission is granted, asking for it otherwise, and follows its lifecycle owner. A picture is a
 * plain grey frame at the view's size, handed to the listeners as JPEG bytes; a video capture
 * records plain grey frames at the view's size, stamped with the time since it started, into an
 * MP4 where it was told (through MediaCodec and MediaMuxer, by the app's own encode classes), and
 * hands that file back when stopped.
 */
public class CameraView extends FrameLayout implements LifecycleObserver {

    private static final int PERMISSION_REQUEST_CODE = 16;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private Lifecycle lifecycle;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private Audio audio = Audio.ON;
    private SessionType sessionType = SessionType.PICTURE;
    private VideoQuality videoQuality = VideoQuality.MAX_480P;
    private boolean started;
    private Recorder recorder;
    private boolean keepScreenOn;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts on resume, stops on pause and is destroyed with the owner. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        lifecycle = owner.getLifecycle();
        lifecycle.addObserver(this);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** Opens the camera, or asks for the missing permissions and stays closed. */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void start() {
        if (!isEnabled() || !checkPermissions()) {
            return;
        }
        started = true;
        CameraLogger.log(CameraLogger.LEVEL_INFO, "camera opened, facing " + facing);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void stop() {
        stopCapturingVideo();
        started = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        stop();
        listeners.clear();
    }

    public boolean isStarted() {
        return started;
    }

    private boolean checkPermissions() {
        Context context = getContext();
        boolean needsCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
        boolean needsAudio = sessionType == SessionType.VIDEO && audio == Audio.ON
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED;
        if (!needsCamera && !needsAudio) {
            return true;
        }
        List<String> permissions = new ArrayList<>();
        if (needsCamera) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (needsAudio) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // The activity's onRequestPermissionsResult starts the camera again once granted.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[0]),
                PERMISSION_REQUEST_CODE);
        return false;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        // This is only stored; no frame depends on it, unlike the library.
        this.flash = flash;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        // The quality is kept but unused: recordings are always at the view's size, unlike the
        // library, which sizes them by quality.
        this.videoQuality = videoQuality;
    }

    /** Takes a picture of a plain frame at the view's size; the listeners get it after this returns. */
    public void capturePicture() {
        if (!started) {
            return;
        }
        final int width = getWidth();
        final int height = getHeight();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The picture is sized to the view, not to the camera's picture size as in the
                // library; a zero width or height makes createBitmap throw.
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                frame.recycle();
                byte[] bytes = jpeg.toByteArray();
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onPictureTaken(bytes);
                }
            }
        });
    }

    /** Starts a video capture into file, keeping the screen on while it lasts. */
    public void startCapturingVideo(File file) {
        if (!started || recorder != null) {
            return;
        }
        try {
            recorder = new Recorder(file, getWidth(), getHeight());
        } catch (IOException e) {
            CameraLogger.log(CameraLogger.LEVEL_ERROR, "cannot write video file " + file + ": " + e);
            return;
        }
        recorder.start();
        keepScreenOn = getKeepScreenOn();
        setKeepScreenOn(true);
    }

    /** Ends the video capture, if one runs; its file goes to the listeners once it is finished. */
    public void stopCapturingVideo() {
        if (recorder == null) {
            return;
        }
        recorder.recording = false;
        recorder = null;
        setKeepScreenOn(keepScreenOn);
    }

    /** Records a plain grey frame every FRAME_MS until stopped, then finishes the MP4. */
    private class Recorder extends Thread {
        private static final long FRAME_MS = 1000 / 30;
        private final File file;
        private final Mp4Encoder muxer;
        private final long start = System.nanoTime();
        volatile boolean recording = true;

        Recorder(File file, int width, int height) throws IOException {
            this.file = file;
            muxer = new Mp4Encoder(file.getPath());
            // This records a video track only, so no sound is recorded even with Audio.ON, unlike
            // the library.
            muxer.videoEncoder = new VideoEncoder(width, height, 30, muxer);
        }

        @Override
        public void run() {
            EglCore egl = new EglCore(null, EglCore.FLAG_RECORDABLE);
            EglWindowSurface surface = new EglWindowSurface(egl, muxer.videoEncoder.inputSurface, false);
            muxer.start(false);
            surface.makeCurrent();
            boolean last;
            do {
                // the last frame is stamped with the time the recording was stopped
                last = !recording;
                GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                EGLExt.eglPresentationTimeANDROID(egl.eglDisplay, surface.eglSurface, System.nanoTime() - start);
                surface.swapBuffers();
                muxer.videoEncoder.drain();
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    last = true;
                }
            } while (!last);
            muxer.stop(true);
            surface.release();
            egl.release();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CameraListener listener : new ArrayList<>(listeners)) {
                        listener.onVideoTaken(file);
                    }
                }
            });
        }
    }
}
