/*
 * Checks how AudioMixer sums sounds placed on a microsecond timeline by reading back the peak of
 * single 4096-byte frames; the levels are chosen so that sums, volume scaling and silence each
 * show as a distinct peak.
 */
package com.prilaren.nineties.jni;

import static com.prilaren.nineties.jni.AudioCropperTest.peak;
import static com.prilaren.nineties.jni.AudioCropperTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilaren.nineties.model.SoundMixItem;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AudioMixer mixer = new AudioMixer();

    /**
     * srcBeginTime is the offset into the file, beginTime the start on the timeline and duration
     * the length there, all in microseconds.
     */
    private static SoundMixItem item(File file, long srcBeginTime, long beginTime, long duration) {
        SoundMixItem item = new SoundMixItem();
        item.path = file.getPath();
        item.srcBeginTime = srcBeginTime;
        item.beginTime = beginTime;
        item.duration = duration;
        return item;
    }

    private int peakAt(long time) {
        byte[] frame = mixer.readNextFrame(time);
        assertEquals(4096, frame.length);
        return peak(frame);
    }

    @Test
    public void sumsTheSoundsInsideTheirRangesAndDropsADeletedOne() throws IOException {
        // a on the timeline over [0 s, 2 s), b over [1 s, 3 s)
        SoundMixItem a = item(wav(tmp.newFile("a.wav"), 44100, 2, 2.0, 0, 1000), 0, 0, 2_000_000);
        assertTrue(mixer.addSound(a) >= 0);
        assertTrue(mixer.addSound(item(wav(tmp.newFile("b.wav"), 44100, 2, 2.0, 0, 2000),
                0, 1_000_000, 2_000_000)) >= 0);
        mixer.prepare(0);
        assertEquals(1000, peakAt(500_000));
        // Both sounds play at 1.5 s: a is 1.5 s and b 0.5 s into its file, both whole 441 Hz
        // periods (100 samples), so the waves are in phase and add to 1000 + 2000.
        assertEquals(3000, peakAt(1_500_000));
        assertEquals(2000, peakAt(2_500_000));
        // 3.5 s lies past both ranges.
        assertEquals(0, peakAt(3_500_000));

        mixer.deleteSound(a);
        assertEquals(1, mixer.getAudioCount());
        assertEquals(2000, peakAt(1_500_000));
        // With a gone, 0.5 s has no sound left.
        assertEquals(0, peakAt(500_000));
    }

    @Test
    public void volumeScalesLoopRepeatsTheStretchFromItsOffsetAndMuteSilences() throws IOException {
        // the file: 0.5 s of tone, then 0.5 s of silence
        File file = wav(tmp.newFile("c.wav"), 44100, 2, 0.5, 0.5, 2000);
        // the stretch is the file from 0.25 s on: 0.25 s of tone, 0.5 s of silence, repeated
        SoundMixItem looped = item(file, 250_000, 0, 3_000_000);
        // Half volume scales the 2000 level to 1000.
        looped.volume = 0.5f;
        looped.loop = true;
        SoundMixItem muted = item(file, 0, 0, 3_000_000);
        // The muted item covers the same span yet adds nothing, so every peak here comes from the
        // looped item alone.
        muted.mute = true;
        mixer.addSound(looped);
        mixer.addSound(muted);
        assertEquals(1000, peakAt(100_000));
        // 0.5 s into the stretch is 0.75 s into the file, which is silence.
        assertEquals(0, peakAt(500_000));
        // The stretch lasts 0.75 s, so 0.85 s is 0.1 s into the second pass, 0.35 s into the file,
        // which is tone again.
        assertEquals(1000, peakAt(850_000));
    }
}
