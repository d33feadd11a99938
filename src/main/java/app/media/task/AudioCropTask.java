/*
 * Runnable that opens an AudioCropper for the given audio path and stores it on the edit activity.
 * It then draws that audio's waveform, starting at the given offset, onto the activity's audio
 * surface.
 */
package app.media.task;

import com.prilaren.nineties.jni.AudioCropper;

import app.audio.WaveformRenderer;
import nice.mob.soft.ui.EditActivity;

public class AudioCropTask implements Runnable {
    public final EditActivity activity;
    public final String path;
    public final long offset;

    public AudioCropTask(EditActivity activity, String path, long offset) {
        super();

        this.activity = activity;
        this.path = path;
        this.offset = offset;
    }

    @Override
    public void run() {
        // the cropper of the track edited before is destroyed as this one replaces it
        if (activity.audioCropper != null) activity.audioCropper.destroy();
        // Stored on the activity so the next task can release it before replacing it.
        activity.audioCropper = new AudioCropper(path);
        WaveformRenderer.drawWaveform(activity.audioCropper,
                offset, activity.audioSurface);
    }
}
