/*
 * Draws a stereo amplitude waveform for 0 to duration onto a SurfaceView as one posted frame.
 * Interleaved PCM from the cropper becomes one vertical segment per channel per sample pair,
 * rising or falling from the centre line. The segments are stretched so the left peak reaches the
 * half height, and a horizontal baseline is drawn on top. Both channels share x positions and
 * paint, so they overlap.
 */
package app.audio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.ScreenUtils;

import com.prilaren.nineties.jni.AudioCropper;

public class WaveformRenderer {

    public static void drawWaveform(AudioCropper audioCropper, long duration, SurfaceView surface) {
        SurfaceHolder holder = surface.getHolder();

        final int lineWidth = ScreenUtils.dpToPx(1.0F);
        final int waveformGap = ScreenUtils.dpToPx(4.0F);

        // The third argument is the surface width over the gap, e.g. 1080 px / 12 px = 90; null or
        // empty data returns before the canvas is locked, so nothing is drawn.
        short[] pcmArray = audioCropper.getPCMArray(0L, duration, surface.getWidth() / waveformGap);
        if (pcmArray == null || pcmArray.length == 0) {
            return;
        }

        // samples are interleaved stereo: left, right, left, right, ...
        final int pointsCount = pcmArray.length / 2;
        final int waveformHalfHeight = ScreenUtils.dpToPx(100.0F);
        final float maxAmplitude = 32767f;
        final float halfAmplitudeRatio = waveformHalfHeight / maxAmplitude;

        // Four floats per segment, x0 y0 x1 y1, in the layout drawLines reads; y0 is 0, the centre
        // line after the translate below.
        float[] leftPoints = new float[4 * pointsCount];
        float[] rightPoints = new float[4 * pointsCount];
        int leftMax = 0;
        for (int i = 0; i < pointsCount; i++) {
            short leftAmplitude = pcmArray[2 * i];
            short rightAmplitude = pcmArray[2 * i + 1];
            leftPoints[4 * i] = i * waveformGap;
            leftPoints[4 * i + 1] = 0;
            leftPoints[4 * i + 2] = i * waveformGap;
            leftPoints[4 * i + 3] = leftAmplitude * halfAmplitudeRatio;
            rightPoints[4 * i] = i * waveformGap;
            rightPoints[4 * i + 1] = 0;
            rightPoints[4 * i + 2] = i * waveformGap;
            rightPoints[4 * i + 3] = rightAmplitude * halfAmplitudeRatio;

            if (Math.abs(leftAmplitude) > leftMax) {
                leftMax = Math.abs(leftAmplitude);
            }
        }

        // stretch vertically so the loudest left-channel sample fills the half height; a silent
        // left channel is drawn unstretched
        float vScale = leftMax == 0 ? 1.0f : ScreenUtils.dpToPx(100.0F) / (leftMax * halfAmplitudeRatio);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * lineWidth);

        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }

        // This is translated before save, so the centre shift outlives restore and the unscaled
        // baseline is drawn through the middle.
        canvas.translate(0, surface.getHeight() / 2);
        canvas.save();

        canvas.scale(1.0f, vScale);
        canvas.drawLines(leftPoints, paint);
        canvas.drawLines(rightPoints, paint);
        canvas.restore();
        canvas.drawLine(0, 0, surface.getWidth(), 0, paint);

        holder.unlockCanvasAndPost(canvas);
    }
}
