/*
 * Mixes several sounds through one native handle, and gives each sound an integer id drawn from a
 * pool that all mixers share. addSound takes the smallest free id and writes it, or -1 on failure,
 * into the SoundMixItem. The update methods and deleteSound then address the native sound by that
 * stored id, and deleteSound returns the id to the pool. Times are divided by _1_SEC_ before
 * crossing to native code, and every method does nothing, or returns -1, 0 or null, while the
 * handle is zero.
 */
package com.prilaren.nineties.jni;

import com.prilaren.nineties.model.SoundMixItem;

import java.util.HashSet;
import java.util.Set;

public class AudioMixer extends NativeObject {
    public static double _1_SEC_ = 1e6;
    /**
     * The set is static, so ids are unique across every AudioMixer instance, not just within one.
     */
    public static Set<Integer> usedIds = new HashSet<>();

    /**
     * Scans upward from 1 for the first id not in use and claims it, so with {1, 2, 4} taken it
     * returns 3 and the set becomes {1, 2, 3, 4}.
     */
    public static int nextId() {
        int result = 1;
        while (usedIds.contains(result)) result++;
        usedIds.add(result);
        return result;
    }

    /**
     * Marks an id as taken without allocating it, so nextId will skip it.
     */
    public static void occupyId(Integer id) {
        usedIds.add(id);
    }

    public static void recycleId(Integer id) {
        usedIds.remove(id);
    }

    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long ptr);

    private native int nativeAddSound(long ptr, int soundId, String path,
                                      double time1, double time2, double duration,
                                      float volume, float speed, boolean loop, boolean mute);

    private native void nativeDeleteSound(long ptr, int soundId);

    private native int nativeGetAudioCount(long ptr);

    private native void nativePreparePlay(long ptr, double time);

    private native byte[] nativeReadFrame(long ptr, double time);

    private native void nativeSetSoundParam(long ptr, int soundId,
                                               float volume, boolean loop, boolean mute);

    private native void nativeSetSoundTime(long ptr, int soundId,
                                      double time1, double time2, double duration, float speed);

    private native void nativeUpdateSound(long ptr, int soundId,
                                          double time1, double time2, double duration,
                                          float volume, float speed, boolean loop, boolean mute);

    public int addSound(SoundMixItem soundItem) {
        if (nativeObj == 0) return -1;
        // The id is claimed before the native call so that the native side and soundItem get the
        // same value.
        int soundId = nextId();
        int index = nativeAddSound(nativeObj, soundId, soundItem.path,
                soundItem.srcBeginTime/_1_SEC_, soundItem.beginTime/_1_SEC_, soundItem.getDuration()/_1_SEC_,
                soundItem.volume, soundItem.speed, soundItem.loop, soundItem.mute);
        // A negative index means the native add failed, so the id goes back to the pool and the
        // item is left with -1.
        if (index < 0) {
            recycleId(soundId);
            soundId = -1;
        }
        // The item's soundId is written only when the handle exists. With a zero handle the method
        // returns -1 and leaves the old id in place.
        soundItem.soundId = soundId;
        return index;
    }

    public void updateSound(SoundMixItem soundItem) {
        if (nativeObj == 0) return;
        nativeUpdateSound(nativeObj, soundItem.soundId,
                soundItem.srcBeginTime/_1_SEC_, soundItem.beginTime/_1_SEC_, soundItem.getDuration()/_1_SEC_,
                soundItem.volume, soundItem.speed, soundItem.loop, soundItem.mute);
    }

    /**
     * Changes only volume, loop and mute, and leaves the timing alone.
     */
    public void updateSoundParam(SoundMixItem soundItem) {
        if (nativeObj == 0) return;
        nativeSetSoundParam(nativeObj, soundItem.soundId,
                soundItem.volume, soundItem.loop, soundItem.mute);
    }

    /**
     * Changes only source start, start, duration and speed, and leaves volume, loop and mute
     * alone.
     */
    public void updateSoundTime(SoundMixItem soundItem) {
        if (nativeObj == 0) return;
        nativeSetSoundTime(nativeObj, soundItem.soundId,
                soundItem.srcBeginTime/_1_SEC_, soundItem.beginTime/_1_SEC_, soundItem.getDuration()/_1_SEC_,
                soundItem.speed);
    }

    public void deleteSound(SoundMixItem soundItem) {
        if (nativeObj == 0) return;
        nativeDeleteSound(nativeObj, soundItem.soundId);
        // The id is freed after the native delete, and the item is reset to -1 so it no longer
        // points at the freed id.
        recycleId(soundItem.soundId);
        soundItem.soundId = -1;
    }

    public int getAudioCount() {
        return nativeObj == 0 ? 0 :
                nativeGetAudioCount(nativeObj);
    }

    public void prepare(long time) {
        if (nativeObj == 0) return;
        nativePreparePlay(nativeObj, time/_1_SEC_);
    }

    /**
     * Unlike AudioCropper, the mixer is given the playback time with each frame request.
     */
    public byte[] readNextFrame(long time) {
        return nativeObj == 0 ? null :
                nativeReadFrame(nativeObj, time/_1_SEC_);
    }
}
