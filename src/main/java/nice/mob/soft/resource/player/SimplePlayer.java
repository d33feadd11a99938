/*
 * Plays chosen stretches of a bound Music track, either live through an Android MediaPlayer or by
 * passing them to a video player's sound mixer. Period positions are in microseconds. The live
 * path seeks to a period's start, polls every 100 ms on the main thread for its end, and then
 * jumps to the next period, wrapping after the last. The mix path lays the same periods end to end
 * as mixer items and keeps the accepted ones so removeMix can delete them. setPath clears the
 * periods, so calls go init, setPath, add, then start.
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

import nice.mob.soft.resource.Music;

/**
 * 思路；1000微秒=1毫秒
 * 音频是毫秒单位 视频是微妙单位
 */
public class SimplePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Its audio URL gives the mix file path and its duration backs getBaseDuration; release() sets
     * it to null.
     */
    public Music music;

    /**
     * Stored and returned as given; nothing here computes it.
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
     * Only the items the mixer accepted, so removeMix deletes exactly those.
     */
    public ArrayList<SoundMixItem> mixList = new ArrayList<>();

    public void mix(VideoPlayer videoPlayer) {
        hasRemoveMix = false;

        // Clearing forgets items still held by the mixer, so call removeMix before mixing again.
        mixList.clear();
        if (mPeriodList.size() <= 0) {
            return;
        }
        // A single period lands at output time 0, the same result the loop gives for one period.
        if (mPeriodList.size() == 1) {
            SoundMixItem soundMixItem = new SoundMixItem();
            soundMixItem.soundId = AudioMixer.nextId();
            //获取下载的音频文件
            soundMixItem.path = StickerFileCache.getInstance().getMusicPath(music.getAudioUrl());
            File file = new File(soundMixItem.path);
            file.getName();
            soundMixItem.srcBeginTime = mPeriodList.get(0).start;
            soundMixItem.beginTime = 0;
            soundMixItem.duration = mPeriodList.get(0).end - mPeriodList.get(0).start;
            Log2.error("srcBeginTime:" + soundMixItem.srcBeginTime + "| beginTime:" + soundMixItem.beginTime + "|d:" + soundMixItem.getDuration());
            // A negative result means the mixer refused the item. Its id goes back to the mixer's pool and
            // the item is not kept, so removeMix never deletes it.
            if (videoPlayer.soundMixer.addSound(soundMixItem) < 0) {
                AudioMixer.usedIds.remove(soundMixItem.soundId);
                soundMixItem.soundId = -1;
            } else {
                mixList.add(soundMixItem);
            }
            return;
        }

        // Periods are placed back to back: 1,000,000–3,000,000 and 5,000,000–6,000,000 become
        // items at 0 lasting 2,000,000 and at 2,000,000 lasting 1,000,000.
        long beginTime = 0;
        for (Period period : mPeriodList) {
            SoundMixItem soundMixItem = new SoundMixItem();
            soundMixItem.soundId = AudioMixer.nextId();
            //获取下载的音频文件
            soundMixItem.path = StickerFileCache.getInstance().getMusicPath(music.getAudioUrl());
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
            // Moves forward even when the mixer rejected this item.
            beginTime += soundMixItem.getDuration();
        }
    }

    public void removeMix(VideoPlayer videoPlayer) {
        for (SoundMixItem soundMixItem : mixList) {
            videoPlayer.soundMixer.deleteSound(soundMixItem);
        }
        hasRemoveMix = true;
    }

    public static SimplePlayer instance;

    /**
     * Lazily creates one shared instance, checking again under the class lock before constructing.
     */
    public static SimplePlayer instance() {
        if (instance == null) {
            synchronized (SimplePlayer.class) {
                if (instance == null) {
                    instance = new SimplePlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Index into mPeriodList of the period being played live.
     */
    public int pointer;

    private void next() {
        if (!isPlaying) return;
        // Calls within 1000 ms of the last advance are ignored, so onCompletion and track()
        // reaching the same end move the pointer once.
        if ((System.currentTimeMillis() - lastCallNextTime) < 1000) return;
        lastCallNextTime = System.currentTimeMillis();
        // Wraps to the first period after the last: with three periods, pointer 2 becomes 0.
        if (pointer == (mPeriodList.size() - 1)) {
            pointer = 0;
        } else {
            pointer += 1;
        }
        Period period = mPeriodList.get(pointer);
        // Periods are microseconds but seekTo takes milliseconds, so a start of 2,500,000 seeks to
        // 2500.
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
        // The position is scaled from milliseconds to microseconds: at 5000 ms it is 5,000,000,
        // which meets an end of 5,000,000 and calls next().
        if (period.end <= (currentPosition * 1000L)) {
            next();
        }
        // Polling repeats every 100 ms and stops once pause or release clears isPlaying.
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

    public void bindMusic(Music music) {
        this.music = music;
    }

    public void clear() {
        mPeriodList.clear();
    }

    /**
     * 时长，以微秒为单位
     */
    public long getBaseDuration() {
        // Reads the music duration as whole seconds: 30 gives 30,000,000.
        return music.getDuration() * 1000000L;
    }

    public long getCalcDuration() {
        return calcDuration;
    }

    public long getFirstStart() {
        if (mPeriodList.size() <= 0) return 0;
        return mPeriodList.get(0).start;
    }

    public Music getMusic() {
        return music;
    }

    public boolean hasRemoveMix() {
        return hasRemoveMix;
    }

    /**
     * Releases any earlier player first; the new one loops and reports to this object.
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
        // Returning false makes MediaPlayer call onCompletion afterwards, which runs next().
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
        // Keeps pointer, but start() resets it to 0, so playing again begins at the first period.
        if (mMediaPlayer == null) return;
        isPlaying = false;
        mMediaPlayer.pause();
        Log2.error("pause.");
    }

    /**
     * 释放资源
     */
    public void release() {
        // Also drops the periods and music, so bindMusic and new periods are needed before another
        // mix or start.
        if (mMediaPlayer == null) return;
        isPlaying = false;
        mPeriodList.clear();
        mMediaPlayer.release();
        mMediaPlayer = null;
        music = null;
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
        // The period list is emptied even if setDataSource failed, so periods are added after this
        // call.
        clear();
    }

    public void start() {
        if (mMediaPlayer == null) {
            return;
        }
        isPlaying = true;
        // Needs at least one period; playback always restarts at the first one.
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
