/*
 * Tests AudioCropper, and the mixer's refusal of non-audio input, against WAV files written here.
 * Each file is a square wave followed by silence, so assertions check how loud a region is rather
 * than exact samples. wav and peak are package-visible statics so AudioMixerTest can reuse them.
 */
package com.prilaren.nineties.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilaren.nineties.model.SoundMixItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCropperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a 16-bit WAV file: a 441 Hz square wave of +-level for tone s, then silence s. */
    static File wav(File file, int rate, int channels, double tone, double silence, int level)
            throws IOException {
        // Frames are the total length times the rate, rounded; size counts 2 bytes per sample per
        // channel, e.g. 2 s mono at 22050 Hz is 44100 frames and 88200 bytes.
        int frames = (int) Math.round((tone + silence) * rate), size = frames * channels * 2;
        // 44 bytes of header precede the samples, and WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF length is the file length minus 8; then comes a 16-byte fmt chunk for PCM
        // (format 1) with byte rate and block align derived from rate and channels, then the data
        // chunk's length.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        for (int i = 0; i < frames; i++) {
            // i * 882 / rate steps up every rate / 882 samples, so the sign flips 882 times a
            // second, a 441 Hz wave: at 44100 Hz each half lasts 50 samples. Samples from tone *
            // rate on are 0.
            short v = (short) (i >= tone * rate ? 0 : i * 882 / rate % 2 == 0 ? level : -level);
            for (int c = 0; c < channels; c++) b.putShort(v);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** The loudest sample of a 16-bit little-endian PCM frame. */
    static int peak(byte[] frame) {
        int max = 0;
        for (int i = 0; i < frame.length; i += 2) {
            // The low byte is masked to unsigned and the high byte keeps its sign before the cast
            // to short.
            max = Math.max(max, Math.abs((short) ((frame[i] & 0xff) | frame[i + 1] << 8)));
        }
        return max;
    }

    @Test
    public void readsDurationWaveformAndFrames() throws IOException {
        // mono 22.05 kHz in, stereo 44.1 kHz out: a second of tone, then a second of silence
        File file = wav(tmp.newFile("tone.wav"), 22050, 1, 1.0, 1.0, 10000);
        AudioCropper cropper = new AudioCropper(file.getPath());
        assertEquals(2.0, cropper.getDuration(), 0.01);

        // Four points over 0-2 s come back as eight values; the first four fall in the tone and
        // the last two in the silence.
        short[] waveform = cropper.getPCMArray(0, 2_000_000, 4);
        assertEquals(8, waveform.length);
        for (int i = 0; i < 4; i++) assertTrue(waveform[i] > 8000);
        assertTrue(waveform[6] < 100 && waveform[7] < 100);

        cropper.prepare(0);
        byte[] frame = cropper.readNextFrame();
        // Output frames are expected as 4096 bytes whatever the input format.
        assertEquals(4096, frame.length);
        assertTrue(peak(frame) > 8000);
        cropper.prepare(1_900_000);
        int bytes = 0;
        for (byte[] f; (f = cropper.readNextFrame()) != null; bytes += f.length) {
            assertEquals(0, peak(f));
        }
        // 0.1 s at 44.1 kHz stereo 16-bit is 0.1 * 44100 * 4 = 17640 bytes, within 400 bytes (100
        // frames), so the mono 22.05 kHz input must come out resampled and in stereo.
        assertEquals(0.1 * 44100 * 4, bytes, 4 * 100);
        cropper.destroy();
    }

    @Test
    public void cropWritesTheCroppedPart() throws IOException {
        File file = wav(tmp.newFile("tone.wav"), 44100, 2, 1.0, 1.0, 10000);
        File crop = new File(tmp.getRoot(), "crop.wav");
        // saveCrop returns 0 on success; 0.5-1.5 s of the file is half a second of tone, then half
        // a second of silence.
        assertEquals(0, new AudioCropper(file.getPath()).saveCrop(crop.getPath(), 500_000, 1_500_000));

        AudioCropper cropped = new AudioCropper(crop.getPath());
        assertEquals(1.0, cropped.getDuration(), 0.001);
        short[] waveform = cropped.getPCMArray(0, 1_000_000, 2);
        // The first point lands in the tone at its full level, the third in the silence.
        assertEquals(10000, waveform[0]);
        assertEquals(0, waveform[2]);
    }

    @Test
    public void refusesAPathThatIsNotAudio() throws IOException {
        File text = tmp.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a sound\n".getBytes());
        }
        AudioCropper cropper = new AudioCropper(text.getPath());
        // A nativeObj of 0 means no native handle was opened, and the waveform request then
        // returns null.
        assertEquals(0, cropper.nativeObj);
        assertNull(cropper.getPCMArray(0, 1_000_000, 4));

        SoundMixItem item = new SoundMixItem();
        item.path = text.getPath();
        item.duration = 1_000_000;
        AudioMixer mixer = new AudioMixer();
        // The mixer rejects the item with a negative result, marks its soundId -1 and keeps no
        // sound.
        assertTrue(mixer.addSound(item) < 0);
        assertEquals(-1, item.soundId);
        assertEquals(0, mixer.getAudioCount());
    }
}
