package app.media.task;

import com.prilaren.nineties.jni.AudioCropper;

import app.audio.WaveformRenderer;
import nice.mob.soft.ui.EditActivity;

/**
 * Does the same work as AudioCropTask: creates the cropper for the path and draws its waveform at
 * the offset.
 */
public class AudioCropTaskAlt implements Runnable {
    public final EditActivity activity;
    public final String path;
    public final long offset;

    public AudioCropTaskAlt(EditActivity activity, String path, long offset) {
        super();

        this.activity = activity;
        this.path = path;
        this.offset = offset;
    }

    @Override
    public void run() {
        // the cropper of the track edited before is destroyed as this one replaces it
        if (activity.audioCropper != null) activity.audioCropper.destroy();
        activity.audioCropper = new AudioCropper(path);
        WaveformRenderer.drawWaveform(activity.audioCropper,
                offset, activity.audioSurface);
    }
}
