/*
 * Plays chosen stretches of a bound Sound, either live through an Android MediaPlayer or by
 * handing them to a video player's sound mixer. Period positions are microseconds. Live playback
 * seeks to a period's start, and a 100 ms main-thread poll moves to the next period when the
 * current one ends, wrapping after the last. Mixing lays the same periods end to end as mixer
 * items and keeps the accepted ones for later removal. setPath empties the period list, so the
 * order of calls is init, setPath, add, then start.
 */
package nice.mob.soft.resource.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.prilaren.nineties.jni.AudioMixer;
import com.prilaren.nineties.model.SoundMixItem;
import video.render.VideoPlayer;

import log.Log2;

import app.cache.StickerFileCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nice.mob.soft.resource.Sound;

/**
 * 思路；1000微秒=1毫秒
 * 音频是毫秒单位 视频是微妙单位
 */
public class SoundPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Its audio URL gives the mix file path and its duration backs getBaseDuration; release()
     * nulls it.
     */
    public Sound sound;

    /**
     * Kept as given and only returned; nothing here derives it.
     */
    public long calcDuration;

    public boolean hasRemoveMix;

    public MediaPlayer mMediaPlayer;
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 播放列表
     */
    public List<Period> mPeriodList = new ArrayList<>();

    /**
     * Holds just the items the mixer accepted, so removeMix deletes exactly those.
     */
    public ArrayList<SoundMixItem> mixList = new ArrayList<>();

    public void mix(VideoPlayer videoPlayer) {
        hasRemoveMix = false;

        // Items already in the mixer are forgotten here, so removeMix has to run before mixing
        // again.
        mixList.clear();
        if (mPeriodList.size() <= 0) {
            return;
        }
        // One period gives one item at output time 0, which matches what the loop would produce.
        if (mPeriodList.size() == 1) {
            SoundMixItem soundMixItem = new SoundMixItem();
            soundMixItem.soundId = AudioMixer.nextId();
            //获取下载的音频文件
            soundMixItem.path = StickerFileCache.getInstance().getSoundPath(sound.getAudioUrl());
            File file = new File(soundMixItem.path);
            file.getName();
            soundMixItem.srcBeginTime = mPeriodList.get(0).start;
            soundMixItem.beginTime = 0;
            soundMixItem.duration = mPeriodList.get(0).end - mPeriodList.get(0).start;
            Log2.error("srcBeginTime:" + soundMixItem.srcBeginTime + "| beginTime:" + soundMixItem.beginTime + "|d:" + soundMixItem.getDuration());
            // A negative result means the mixer rejected the item. The id goes back to the mixer's pool
            // and the item is not kept in mixList.
            if (videoPlayer.soundMixer.addSound(soundMixItem) < 0) {
                AudioMixer.usedIds.remove(soundMixItem.soundId);
                soundMixItem.soundId = -1;
            } else {
                mixList.add(soundMixItem);
            }
            return;
        }

        // Periods are packed back to back: 1,000,000–3,000,000 and 5,000,000–6,000,000 become
        // items at 0 lasting 2,000,000 and at 2,000,000 lasting 1,000,000.
        long beginTime = 0;
        for (Period period : mPeriodList) {
            SoundMixItem soundMixItem = new SoundMixItem();
            soundMixItem.soundId = AudioMixer.nextId();
            //获取下载的音频文件
            soundMixItem.path = StickerFileCache.getInstance().getSoundPath(sound.getAudioUrl());
            File file = new File(soundMixItem.path);
            file.getName();
            soundMixItem.srcBeginTime = period.start;
            soundMixItem.beginTime = beginTime;
            soundMixItem.duration = period.end - period.start;
            Log2.error("srcBeginTime:" + soundMixItem.srcBeginTime + "| beginTime:" + soundMixItem.beginTime + "|d:" + soundMixItem.getDuration());
            if (videoPlayer.soundMixer.addSound(soundMixItem) < 0) {
                AudioMixer.usedIds.remove(soundMixItem.soundId);
                soundMixItem.soundId = -1;
            } else {
                mixList.add(soundMixItem);
            }
            // Advances even when the mixer rejected this item.
            beginTime += soundMixItem.getDuration();
        }
    }

    public void removeMix(VideoPlayer videoPlayer) {
        for (SoundMixItem soundMixItem : mixList) {
            videoPlayer.soundMixer.deleteSound(soundMixItem);
        }
        hasRemoveMix = true;
    }

    public static SoundPlayer instance;

    /**
     * Lazily builds one shared instance, rechecking under the class lock before constructing it.
     */
    public static SoundPlayer instance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Index into mPeriodList of the period playing live.
     */
    public int pointer;

    private void next() {
        if (!isPlaying) return;
        // An advance within 1000 ms of the previous one is skipped, so a period end seen by both
        // onCompletion and track() advances once.
        if ((System.currentTimeMillis() - lastCallNextTime) < 1000) return;
        lastCallNextTime = System.currentTimeMillis();
        // Wraps after the last period: with three periods, pointer 2 becomes 0.
        if (pointer == (mPeriodList.size() - 1)) {
            pointer = 0;
        } else {
            pointer += 1;
        }
        Period period = mPeriodList.get(pointer);
        // Period times are microseconds but seekTo wants milliseconds, so a start of 2,500,000
        // seeks to 2500.
        mMediaPlayer.seekTo((int) (period.start / 1000f));
        Log2.error("下一首:" + pointer + "/" + period.start);
    }

    private void track() {
        if (!isPlaying) {
            return;
        }
        int currentPosition = mMediaPlayer.getCurrentPosition();
        Period period = mPeriodList.get(pointer);
        Log2.warn("播放到:" + currentPosition * 1000L + ":" + period.end);
        // The millisecond position is scaled to microseconds first: at 5000 ms it is 5,000,000,
        // which reaches an end of 5,000,000 and calls next().
        if (period.end <= (currentPosition * 1000L)) {
            next();
        }
        // The poll reschedules every 100 ms and stops once pause or release clears isPlaying.
        if (isPlaying) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    track();
                }
            }, 100);
        }
    }

    public void add(Period period) {
        mPeriodList.add(period);
    }

    public void bindSound(Sound sound) {
        this.sound = sound;
    }

    public void clear() {
        mPeriodList.clear();
    }

    /**
     * 时长，以微秒为单位
     */
    public long getBaseDuration() {
        // Reads the sound's duration as whole seconds: 30 becomes 30,000,000.
        return sound.getDuration() * 1000000L;
    }

    public long getCalcDuration() {
        return calcDuration;
    }

    public long getFirstStart() {
        if (mPeriodList.size() <= 0) return 0;
        return mPeriodList.get(0).start;
    }

    public Sound getSound() {
        return sound;
    }

    public boolean hasRemoveMix() {
        return hasRemoveMix;
    }

    /**
     * Any earlier player is released before a new looping one is created with this object as
     * listener.
     */
    public void init() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //单个音频播放完成
        next();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log2.error("onError:" + what + ":" + extra);
        // Returning false makes MediaPlayer call onCompletion next, which runs next().
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log2.error("MediaPlayer prepare.");
    }


    /**
     * Wall-clock milliseconds of the last advance, used to debounce next().
     */
    public long lastCallNextTime;
    public boolean isPlaying;

    /**
     * 暂停
     */
    public void pause() {
        // pointer stays, but start() resets it to 0, so resuming begins at the first period.
        if (mMediaPlayer == null) return;
        isPlaying = false;
        mMediaPlayer.pause();
        Log2.error("pause.");
    }

    /**
     * 释放资源
     */
    public void release() {
        // The periods and sound are dropped too, so bindSound and new periods are needed before
        // another mix or start.
        if (mMediaPlayer == null) return;
        isPlaying = false;
        mPeriodList.clear();
        mMediaPlayer.release();
        mMediaPlayer = null;
        sound = null;
    }

    public void setCalcDuration(long calcDuration) {
        this.calcDuration = calcDuration;
    }

    /**
     * 设置开始位置,微秒为单位
     */
    public void setFirstStart(long time) {
        // An empty list throws IndexOutOfBoundsException here and in setLastEnd.
        mPeriodList.get(0).start = time;
    }

    public void setLastEnd(long end) {
        int last = mPeriodList.size() - 1;
        mPeriodList.get(last).end = end;
    }

    public void setPath(String path) {
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The list is emptied even when setDataSource fails, so periods go in after this call.
        clear();
    }

    public void start() {
        if (mMediaPlayer == null) {
            return;
        }
        isPlaying = true;
        // Needs at least one period; play always restarts from the first.
        pointer = 0;
        Period period = mPeriodList.get(0);
        mMediaPlayer.seekTo((int) (period.start / 1000f));
        mMediaPlayer.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                track();
            }
        }, 100);
    }

    /**
     * One stretch of the source audio, start and end in microseconds.
     */
    public static class Period {
        public long start;
        public long end;
    }

}
