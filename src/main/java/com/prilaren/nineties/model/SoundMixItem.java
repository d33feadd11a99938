package com.prilaren.nineties.model;

/**
 * One sound in the mix: a stretch of an audio file placed on the video's timeline. Times in µs.
 */
public class SoundMixItem {
    /** Given by AudioMixer when added; -1 when not in a mix. */
    public int soundId = -1;
    public String path;
    /** Where in the audio file the stretch begins. */
    public long srcBeginTime;
    /** Where on the video's timeline the stretch begins. */
    public long beginTime;
    /** Length of the stretch. */
    public long duration;
    public float volume = 1f;
    public float speed = 1f;
    public boolean loop;
    public boolean mute;

    /**
     * The length in µs as stored. SoundPlayer adds it to a running timeline offset.
     */
    public long getDuration() {
        return duration;
    }
}
