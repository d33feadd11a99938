/*
 * Job that turns the make-still screen's picture into an MP4 and then opens the editor on it,
 * sending all its UI work through runOnUiThread. The bitmap is drawn once onto a Surface backed by
 * an external OES texture. That texture is then rendered again and again into the encoder's input
 * surface through EGL, each frame stamped with a rising presentation time, with the encoder
 * drained after each swap. After the loop the muxer is stopped and the GL and EGL objects are
 * released. On the UI thread the loading indicator is then hidden and EditActivity is started with
 * the file path and the chosen end time. An exception in either try block hides the loading
 * indicator and starts no editor.
 */
package app.media.task;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.view.Surface;

import log.Log2;

import java.io.File;

import nice.mob.soft.ui.EditActivity;
import nice.mob.soft.ui.MakeStillVideoActivity;

import app.filter.GlUtil;
import app.render.encode.Mp4Encoder;
import app.render.encode.VideoEncoder;
import app.render.gl.EglCore;
import app.render.gl.EglWindowSurface;
import app.render.gl.ExternalTextureDrawer;
import app.effect.manager.StoragePathHolder;

public class StillVideoExportTask implements Runnable {

    public final MakeStillVideoActivity activity;

    public StillVideoExportTask(MakeStillVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        StringBuilder path = new StringBuilder();
        StoragePathHolder holder = StoragePathHolder.getInstance();
        File folder = new File(holder.tempDirectory);
        // A failure to create the temp folder is only printed, and the run carries on.
        try {
            if(!folder.exists()) {
                folder.mkdirs();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The name is tempDirectory, then the current time in ms, then .mp4, so tempDirectory has
        // to end with a path separator for the file to land inside it.
        path.append( holder.tempDirectory).
                append(System.currentTimeMillis()).
                append(".mp4");
        File outputFile = new File(path.toString());
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            Mp4Encoder mp4Encoder = new Mp4Encoder(outputFile.getPath());
            VideoEncoder videoTrackEncoder = new VideoEncoder(activity.outputWidth, activity.outputHeight, 24, mp4Encoder);
            // The track encoder is set on the muxer wrapper before start, because the loop below
            // drains it through mp4Encoder.videoEncoder.
            mp4Encoder.videoEncoder = videoTrackEncoder;
            // The recordable flag is the EGL config choice used when a window surface feeds a
            // video encoder.
            EglCore eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            try {
                EglWindowSurface encoderSurface = new EglWindowSurface(eglCore, videoTrackEncoder.inputSurface, false);
                mp4Encoder.start(false);
                // Making the encoder surface current here gives the OES texture and the drawer a
                // GL context to be created in.
                encoderSurface.makeCurrent();
                ExternalTextureDrawer renderer = new ExternalTextureDrawer();

                int textureId = GlUtil.createOesTexture();

                float[] texMatrix = new float[16];
                SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
                // The buffer size matches the output, so the canvas below draws in output pixels.
                surfaceTexture.setDefaultBufferSize(activity.outputWidth, activity.outputHeight);
                Surface canvasSurface = new Surface(surfaceTexture);
                // The picture is drawn only once: a white background, then the bitmap placed by
                // bitmapMatrix.
                Canvas canvas = canvasSurface.lockCanvas(null);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(activity.stillBitmap, activity.bitmapMatrix, null);
                canvasSurface.unlockCanvasAndPost(canvas);

                // updateTexImage latches the posted canvas frame into the texture. The transform
                // matrix is read once and reused for every frame.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);

                // The length comes from the seek bar as a share of 15 s in microseconds: progress
                // 67 gives 0.67 × 15 × 1,000,000, about 10,050,000.
                long endTime = (long) (activity.seekBar.getProgress() / 100f * 15 * 1000000);
                long duration = 0;
                // Steps of 40,000 µs give 25 timestamps per second. The loop also runs when
                // duration equals endTime, so an endTime of 15,000,000 gives 375 + 1 = 376 frames.
                long timeStep = 1000000 / 25;
                // draw the same still frame once per time step until the chosen length is reached
                while (duration <= endTime) {

                    encoderSurface.makeCurrent();
                    GLES20.glViewport(0, 0, activity.outputWidth, activity.outputHeight);

                    renderer.clearColor[0] = 255 / 255f;
                    renderer.clearColor[1] = 255 / 255f;
                    renderer.clearColor[2] = 255 / 255f;

                    renderer.draw(texMatrix, textureId);
                    // The presentation time is in nanoseconds, so the microsecond duration is
                    // multiplied by 1000.
                    EGLExt.eglPresentationTimeANDROID(encoderSurface.eglCore.eglDisplay, encoderSurface.eglSurface, duration * 1000);//nsec
                    encoderSurface.swapBuffers();

                    mp4Encoder.videoEncoder.drain();

                    duration += timeStep;

                    try {
                        // The sleep only paces frame submission; timestamps come from duration and
                        // not from the clock, so it does not change the video's length.
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                mp4Encoder.stop(true);

                surfaceTexture.release();
                canvasSurface.release();
                // The drawer's shader program is held in a static field. It is deleted while the
                // encoder surface's context is still current, before the surface and the EGL core
                // are released, and -1 marks it as gone.
                if (ExternalTextureDrawer.program != -1) {
                    GLES20.glDeleteProgram(ExternalTextureDrawer.program);
                    ExternalTextureDrawer.program = -1;
                }
                encoderSurface.release();
                eglCore.release();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoading();
                        Log2.error(outputFile.getPath());
                        Intent intent = new Intent(activity, EditActivity.class);
                        intent.putExtra("videoPath", outputFile.getPath());
                        intent.putExtra("startTime",  0L);
                        // The editor gets the requested length as endTime, not the timestamp of
                        // the last frame.
                        intent.putExtra("endTime", endTime);
                        intent.putExtra("angle", 0);
                        intent.putExtra("targetAspect", activity.targetAspect);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }catch (Exception e) {
                // If encoding fails the muxer is stopped with false, the EGL display let go (with
                // its context and surface) and the loading indicator is hidden.
                mp4Encoder.stop(false);
                eglCore.release();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoading();
                    }
                });
            }
        }catch (Exception e) {
            // This outer catch handles failures before the inner try starts, such as creating the
            // muxer, the video encoder or the EGL core; nothing is released here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideLoading();
                }
            });

        }

    }
}
