/*
 * Runs the video edit screen. It reads a clip's path, trim window, rotation and target aspect from
 * the launching intent, fits a preview surface and a matching sticker overlay into the space above
 * the panels, and then starts the player from a delayed task. Player callbacks update one shared
 * play position. That position drives the effect seek bar, the sticker tool seek bar, sticker path
 * recording and the choice of filter for each time. Three tabs switch between timed effects, one
 * background music or sound track (repeated to cover the clip and trimmed with a drag block over a
 * waveform) and downloadable stickers. Back presses close the innermost open layer first, and
 * onDestroy releases the players, bitmaps, temp files and the shared loader thread.
 */
package nice.mob.soft.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.init.AppPrefs;
import app.audio.WaveformRenderer;
import app.audio.Workers;
import app.model.sticker.AudioDownloadedEvent;
import app.model.sticker.StickerDownloadedEvent;
import app.model.sticker.PreviewClosedEvent;
import app.cache.StickerFileCache;
import app.config.ConfigManager;
import app.cache.StickerManager;
import app.media.task.AudioCropTask;
import app.media.task.MusicTrimBarUpdater;
import app.media.task.MusicItemClickListener;
import app.media.task.PlayerInitTask;
import app.media.task.SoundItemClickListener;
import app.media.task.TimelineFrameTask;
import app.media.task.SoundTrimBarUpdater;
import app.media.task.TrimHandleTouchListener;
import app.media.task.ViewSizeRecorder;
import app.ui.adapter.MusicChoiceAdapter;
import app.ui.adapter.StickerAdapter;
import app.ui.base.BaseActivity;
import app.effect.panel.EffectPanel;
import app.sticker.StickerEditPanel;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import com.prilaren.nineties.jni.AudioCropper;
import com.prilaren.nineties.jni.NativeObject;
import com.prilaren.nineties.model.EffectInfo;
import com.prilaren.nineties.model.EffectProgressInfo;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import app.effect.core.shader.EffectFilter;
import app.effect.manager.BitmapLoaderThread;
import app.effect.manager.EffectProgressTracker;
import app.effect.manager.EffectTaskQueue;
import app.effect.manager.StoragePathHolder;
import media.edit.core.model.EffectType;
import app.effect.core.media.cache.CachedBitmap;
import app.item.sticker.StickerData;
import video.render.RenderSurfaceView;
import video.render.VideoPlayer;
import app.sticker.PathPoint;
import app.sticker.StickerView;
import app.render.util.Rect4f;
import app.render.util.ThreadPools;

import nice.mob.soft.bean.StickerBean;
import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.Music;
import nice.mob.soft.resource.Sound;
import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.resource.player.SoundPlayer;

import org.greenrobot.eventbus.ThreadMode;

import log.Log2;

/**
 * Acts as the effect panel's listener, the player's progress and end callback, and the sticker
 * view callback. The player callbacks post their view work through runOnUiThread or View.post
 * rather than touching views directly.
 */
public class EditActivity extends BaseActivity implements EffectPanel.PanelListener, VideoPlayer.VideoPlayerListener, StickerView.Callback {
    @Override
    public int getLayoutId() {
        return R.layout.activity_edit;
    }

    public Toolbar toolbar;
    public String videoPath;
    /**
     * Width-to-height ratio of the output frame, taken from the intent and defaulting to 9/16.
     * initViews fits this ratio into the free screen area.
     */
    public float targetAspect;
    /**
     * Start of the trim window, in the same microsecond units as the player's timeUs. Every seek
     * bar progress in this class is measured from it, and seekToOffset adds offsets to it.
     */
    public long startTime;
    /**
     * End of the trim window. resumePreview plays up to it, and clipDuration is endTime minus
     * startTime.
     */
    public long endTime;
    /**
     * Rotation from the intent. When it is not a multiple of 180, initViews inverts the video's
     * aspect ratio before it sizes the preview.
     */
    public int angle;
    public long clipDuration;
    /**
     * Display-oriented frame size from the file metadata: width and height are swapped when the
     * stored rotation is 90 or 270.
     */
    public int videoWidth;
    public int videoHeight;

    public RenderSurfaceView previewView;
    public VideoPlayer videoPlayer;
    public RelativeLayout playerContainer;
    public RelativeLayout attachmentContainer;
    public EffectPanel effectPanel;
    public Button filterTabButton;
    public Button soundTabButton;
    public Button stickerTabButton;
    public View effectContainer;
    public View soundContainer;
    public View stickerContainer;
    public View cancelButton;
    public View makeButton;
    public View playButton;
    public View redoButton;
    public View undoButton;
    public View redoUndoContainer;
    public ViewGroup bottomContent;
    public Button musicChoiceButton;
    public Button soundChoiceButton;
    public RecyclerView musicList;
    public RecyclerView soundList;
    public RecyclerView musicCategoryGrid;
    public RecyclerView soundCategoryGrid;
    public TextView choiceTitle;
    public View audioResultContainer;
    public TextView audioNameText;
    public ImageButton cropDeleteButton;
    public ImageButton cropEditButton;

    public ViewGroup cropAudioPanel;
    public TextView cropAudioText;
    public SurfaceView audioSurface;
    public View cropBlock;
    public float cropDragStartX;
    public float cropDragStartLeft;

    public ImageButton stickerGroup1Button;
    public ImageButton stickerGroup2Button;
    public ImageButton stickerGroup3Button;
    public RecyclerView stickerGroup1List;
    public RecyclerView stickerGroup2List;
    public RecyclerView stickerGroup3List;

    public StickerView stickerLayer;

    public StickerEditPanel bottomToolPanel;
    /**
     * Attached to the sticker tool panel when getBottomToolPanel first builds it.
     */
    public StickerEditPanel.Listener bottomToolListener = new EditActivityCallback();

    /** The sticker panel's listener: it seeks the clip, and gives the panel this screen. */
    public class EditActivityCallback implements StickerEditPanel.Listener {
        public final EditActivity activity = EditActivity.this;

        /**
         * Clamps negative seek-bar offsets to zero before seeking. seekToOffset clamps again, so
         * either entry point is guarded.
         */
        @Override
        public void onSeek(long offset) {
            if (offset < 0) {
                offset = 0;
            }
            seekToOffset(offset);
        }
    }

    /**
     * Volatile, so a list reference assigned on one thread is seen by the others. onDestroy
     * recycles every bitmap still in it.
     */
    public volatile List<Bitmap> frameBitmaps = new ArrayList<>();
    /**
     * Starts true. pausePreview and resumePreview act only when this flag actually changes, so
     * repeated calls to either one do nothing.
     */
    public boolean isPaused = true;
    /**
     * Set when the player reports its end, and cleared by seekTo and by the delayed reset in
     * onPlaybackEnded. The sticker layer is told about each change.
     */
    public boolean playedToEnd;

    /**
     * Holds at most one native cropper. Each newly chosen track destroys and replaces it on a
     * worker thread, and closeAudioCrop and onDestroy destroy it.
     */
    public AudioCropper audioCropper;

    /**
     * True while the crop panel edits a track that is already bound. Back and return then keep
     * that track, where a freshly chosen track would be released.
     */
    public boolean isCropEditing;
    /**
     * Set when crop editing opens. One later back press, with no panel left visible, only clears
     * this flag and does not leave the screen.
     */
    public boolean isCropAudioOpen;

    /**
     * While true, every progress tick appends a position sample to the sticker layer's current
     * path.
     */
    public boolean isRecording;
    public boolean stickerEditing;
    /**
     * While true, playback progress stops changing the player's filter, and the end of playback
     * re-applies the selected effect.
     */
    public boolean isFrozen;
    /**
     * A music track waiting for its download. The audio download event prepares it once the file
     * cache has it, then clears this field.
     */
    public Music pendingMusic;
    public Sound pendingSound;

    @Override
    public void onPlaybackProgress(final long timeUs) {
        playPosition = timeUs;
        // Recording samples the sticker's current x and y at this time. The first sample of a path
        // also sets both its startTime and originalStartTime. If the path has no sticker layout,
        // the point keeps its default coordinates.
        if (isRecording) {
            stickerLayer.currentEndTime = timeUs;
            if (stickerLayer.currentPath != null) {
                PathPoint nextPoint = new PathPoint();
                nextPoint.time = timeUs;
                if (stickerLayer.currentPath.stickerLayout != null) {
                    nextPoint.x = stickerLayer.currentPath.stickerLayout.getX();
                    nextPoint.y = stickerLayer.currentPath.stickerLayout.getY();
                }
                if (stickerLayer.currentPath.points.isEmpty()) {
                    stickerLayer.currentPath.startTime = stickerLayer.currentPath.originalStartTime = timeUs;
                }
                stickerLayer.currentPath.points.add(nextPoint);
            }
        }
        // This callback does its view work through runOnUiThread. The recording above and the
        // filter choice below run on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stickerLayer.updateAtTime(timeUs, false);
                // Range playback pauses once the position reaches rangeEndTime. For example, with
                // rangeEndTime 5,000,000 and a position of 5,040,000, the gap is under 100,000, so
                // range mode and sticker preview are also cleared here.
                if (isPlayingRange) {
                    if (playPosition >= rangeEndTime) {
                        pausePreview();

                        if (Math.abs(rangeEndTime - playPosition) < 100000) {
                            isPlayingRange = false;
                            stickerLayer.setPreview(false);
                        }
                    }
                }

                EffectPanel panel = getEffectPanel();
                // Both seek bars take progress relative to the clip start. For example, startTime
                // 2,000,000 and playPosition 3,500,000 give 1,500,000. Each bar is updated only
                // while it is visible.
                long panelProgress = playPosition - startTime;
                if (panel.seekBarContainer.getVisibility() == View.VISIBLE) {
                    panel.seekBar.setProgress(panelProgress);
                }
                StickerEditPanel toolPanel = getBottomToolPanel();
                long toolProgress = playPosition - startTime;
                if (toolPanel.rootView.getVisibility() == View.VISIBLE) {
                    toolPanel.seekBar.setProgress(toolProgress);
                }
            }
        });
        // Changes the filter on every tick unless effects are frozen, so a timed effect starts and
        // stops as the position crosses its window.
        if (!isFrozen) {
            if (videoPlayer != null) {
                videoPlayer.setFilter(findEffectAt(timeUs));
            }
        }
    }

    /**
     * Returns the filter of the first recorded effect whose window, relative to the clip start,
     * holds timeUs. Only the list reference is read under the tracker lock. For example, with
     * startTime 1,000,000 and timeUs 1,600,000, the offset is 600,000, and a window of 500,000 to
     * 800,000 matches. At exactly 800,000 it no longer matches, because the end is exclusive. It
     * returns null when no window matches. On overlap, the earliest entry in list order wins.
     */
    public final synchronized EffectFilter findEffectAt(long timeUs) {
        EffectProgressTracker tracker = EffectProgressTracker.instance;
        List<EffectProgressInfo> infos;
        synchronized (tracker) {
            infos = tracker.pendingProgress;
        }
        for (EffectProgressInfo progressInfo : infos) {
            if (progressInfo.startTime <= timeUs - startTime && timeUs - startTime < progressInfo.endTime) {
                return progressInfo.filter;
            }
        }
        return null;
    }

    public long playPosition;
    public long lastPreviewTime;
    public long rangeEndTime;
    public boolean isPlayingRange;
    /**
     * Offset is measured from the clip start. Negative values become zero, and there is no upper
     * clamp against the clip length.
     */
    public void seekToOffset(long offset) {
        if (offset < 0) {
            offset = 0;
        }
        seekTo(startTime + offset);
    }

    /**
     * Always pauses first. Without a player, nothing else happens. With one, it resets the end
     * flag, stores the position, picks the filter for that time before seeking, and brings the
     * effect seek bar and the sticker layer to the new time.
     */
    public void seekTo(long timeUs) {
        pausePreview();
        if (videoPlayer != null) {
            playedToEnd = false;
            playPosition = timeUs;
            videoPlayer.setFilter(findEffectAt(timeUs));
            videoPlayer.seekTo(timeUs, 0);

            EffectPanel panel = getEffectPanel();
            long progress = playPosition - startTime;
            if (panel.seekBarContainer.getVisibility() == View.VISIBLE) {
                panel.seekBar.setProgress(progress);
            }

            stickerLayer.setPlayToEnd(false);
            stickerLayer.updateAtTime(timeUs, false);
        }
    }

    /**
     * Built once on first use, with this activity as its listener. onDestroy also calls it, so it
     * may be created during teardown.
     */
    public final EffectPanel getEffectPanel() {
        if (effectPanel == null) {
            effectPanel = new EffectPanel(this,
                    findViewById(R.id.container_effect), this);
        }
        return effectPanel;
    }

    /**
     * Built once on first use over the bottom_tool frame, and given bottomToolListener so its seek
     * bar can move playback.
     */
    public final StickerEditPanel getBottomToolPanel() {
        if (bottomToolPanel == null) {
            FrameLayout panelLayout = findViewById(R.id.bottom_tool);
            bottomToolPanel = new StickerEditPanel(this, panelLayout);
            bottomToolPanel.listener = bottomToolListener;
        }
        return bottomToolPanel;
    }

    /**
     * INVISIBLE rather than GONE, so the buttons keep their place in the layout when there is
     * nothing to undo or redo.
     */
    public final void updateEffectUndoButtons() {
        if (getEffectPanel().progressInfos.size() > 0) {
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.INVISIBLE);
        }
        if (getEffectPanel().redoInfos.size() > 0) {
            redoButton.setVisibility(View.VISIBLE);
        } else {
            redoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sticker undo is enabled only when the current path has entries, and redo only when the undo
     * path has entries. A disabled button is dimmed to alpha 0.5.
     */
    public final void updateStickerUndoButtons() {
        if (stickerLayer.getCurrentPath().size() > 0) {
            StickerEditPanel panel = getBottomToolPanel();
            panel.undoButton.setEnabled(true);
            panel.undoButton.setAlpha(1.0f);
        } else {
            StickerEditPanel panel = getBottomToolPanel();
            panel.undoButton.setEnabled(false);
            panel.undoButton.setAlpha(0.5f);
        }
        if (stickerLayer.getUndoPath().size() > 0) {
            StickerEditPanel panel = getBottomToolPanel();
            panel.redoButton.setEnabled(true);
            panel.redoButton.setAlpha(1.0f);
        } else {
            StickerEditPanel panel = getBottomToolPanel();
            panel.redoButton.setEnabled(false);
            panel.redoButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onPlaybackEnded() {
        playedToEnd = true;
        stickerLayer.setPlayToEnd(true);
        // The pause is posted to the UI thread, but the range flag and sticker preview are cleared
        // at once on the calling thread.
        if (isPlayingRange) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pausePreview();
                }
            });
            isPlayingRange = false;
            stickerLayer.setPreview(false);
        } else if (isRecording || isFrozen) {
            // cancelButton serves only as a handler for posting to the UI thread here and below.
            cancelButton.post(new Runnable() {
                @Override
                public void run() {
                    EffectPanel panel = getEffectPanel();
                    if (panel.segmentOpen) {
                        EffectInfo selectedEffect = EffectPanel.selectedEffect;
                        if (selectedEffect != null) {
                            panel.applyEffect(selectedEffect, true);
                        }
                        panel.refreshList();
                    }
                }
            });
        } else {
            // Rewinds the stored position to startTime. After 100 ms the effect seek bar gets the
            // clip length, shows zero progress and becomes visible, and then playback pauses.
            playPosition = startTime;
            cancelButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playedToEnd = false;
                    stickerLayer.setPlayToEnd(false);

                    EffectPanel panel = getEffectPanel();
                    panel.seekBar.setVideoDuration(clipDuration);
                    panel.seekBar.setProgress(0L);
                    panel.seekBarContainer.setVisibility(View.VISIBLE);
                    pausePreview();
                }
            }, 100);
        }
    }

    /**
     * Acts only when playing. It shows the play button, stops the video and both audio players,
     * ends range mode and sticker animation, and re-applies the selected effect when a segment is
     * open.
     */
    public final void pausePreview() {
        if (!isPaused) {
            isPaused = true;
            playButton.setSelected(false);
            playButton.setVisibility(View.VISIBLE);
            if (videoPlayer != null && videoPlayer.playing) {
                videoPlayer.playing = false;
            }
            SimplePlayer.instance().pause();
            SoundPlayer.instance().pause();

            isPlayingRange = false;
            stickerLayer.setPreview(false);
            stickerLayer.stopAllAnimation();

            final EffectPanel panel = getEffectPanel();
            if (panel.segmentOpen) {
                EffectInfo selectedEffect = EffectPanel.selectedEffect;
                if (selectedEffect != null) {
                    panel.applyEffect(selectedEffect, true);
                }
                panel.refreshList();
            }
        }
    }

    /**
     * Acts only when paused. If the player still reports playing, this branch stops it and both
     * audio players. Otherwise it plays from playPosition to endTime and starts audio.
     */
    public final void resumePreview() {
        if (isPaused) {
            isPaused = false;
            playButton.setVisibility(View.INVISIBLE);
            playButton.setSelected(true);
            if (videoPlayer != null) {
                if (videoPlayer.playing) {
                    videoPlayer.playing = false;
                    SimplePlayer.instance().pause();
                    SoundPlayer.instance().pause();
                } else {

                    videoPlayer.playRange(playPosition, endTime);
                    // While the crop panel is open, only the track being trimmed plays: music when
                    // the music choice is selected, otherwise sound. Outside the crop panel both
                    // tracks start.
                    if (cropAudioPanel.getVisibility() == View.VISIBLE) {
                        if (musicChoiceButton.isSelected()) {
                            SimplePlayer.instance().start();
                        } else {
                            SoundPlayer.instance().start();
                        }
                    } else {
                        SimplePlayer.instance().start();
                        SoundPlayer.instance().start();
                    }
                }
            }
            stickerLayer.startAllAnimation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen is applied before super.onCreate, and again on every onResume.
        ScreenUtils.setFullScreen(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        videoPath = getIntent().getStringExtra("videoPath");
        startTime = getIntent().getLongExtra("startTime", 0);
        endTime = getIntent().getLongExtra("endTime", 0);
        angle = getIntent().getIntExtra("angle", 0);
        targetAspect = getIntent().getFloatExtra("targetAspect", 9 / 16f);

        Log2.error("开始:" + startTime + "结束:" + endTime + "时长:" + (endTime - startTime));
        Log2.error("视频比例:" + targetAspect);

        // The play position starts at the clip start, so the first playRange begins at the trim
        // start.
        playPosition = startTime;
        if (TextUtils.isEmpty(videoPath)
                || !new File(videoPath).exists()) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        attachmentContainer = findViewById(R.id.container_attachment);
        effectContainer = findViewById(R.id.container_effect);
        soundContainer = findViewById(R.id.container_sound);
        // Only the effect tab's content is visible at first, matching the filter tab button
        // selected below.
        soundContainer.setVisibility(View.INVISIBLE);
        stickerContainer = findViewById(R.id.container_sticker);
        stickerContainer.setVisibility(View.INVISIBLE);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        makeButton = findViewById(R.id.btn_make);
        makeButton.setOnClickListener(this);

        redoButton = findViewById(R.id.btn_redo);
        undoButton = findViewById(R.id.btn_undo);
        redoButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoUndoContainer = findViewById(R.id.container_redo_undo);

        playButton = findViewById(R.id.btn_player);
        playButton.setOnClickListener(this);
        playerContainer = findViewById(R.id.container_player);
        playerContainer.setOnClickListener(this);

        filterTabButton = findViewById(R.id.btn_tab_filter);
        soundTabButton = findViewById(R.id.btn_tab_sound);
        stickerTabButton = findViewById(R.id.btn_tab_sticker);
        filterTabButton.setOnClickListener(this);
        soundTabButton.setOnClickListener(this);
        stickerTabButton.setOnClickListener(this);

        filterTabButton.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));
        soundTabButton.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));
        stickerTabButton.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));

        filterTabButton.setSelected(true);

        bottomContent = findViewById(R.id.bottom_content);
        bottomContent.setVisibility(View.GONE);
        findViewById(R.id.btn_ret).setOnClickListener(this);

        musicChoiceButton = findViewById(R.id.btn_choice_music);
        soundChoiceButton = findViewById(R.id.btn_choice_sound);
        musicChoiceButton.setOnClickListener(this);
        soundChoiceButton.setOnClickListener(this);
        musicList = findViewById(R.id.rv1);
        soundList = findViewById(R.id.rv2);
        // Each manager is built vertical and then switched to horizontal, so both audio lists
        // scroll sideways.
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        musicList.setLayoutManager(layoutManager1);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        soundList.setLayoutManager(layoutManager2);

        musicCategoryGrid = findViewById(R.id.rv3);
        // Two rows that scroll horizontally. The same layout is used for the sound grid and all
        // three sticker groups.
        StaggeredGridLayoutManager gridLayoutManager1 = new StaggeredGridLayoutManager(2, LinearLayoutManager.HORIZONTAL);
        musicCategoryGrid.setLayoutManager(gridLayoutManager1);

        soundCategoryGrid = findViewById(R.id.rv4);
        StaggeredGridLayoutManager gridLayoutManager2 = new StaggeredGridLayoutManager(2, LinearLayoutManager.HORIZONTAL);
        soundCategoryGrid.setLayoutManager(gridLayoutManager2);

        choiceTitle = findViewById(R.id.text_choice_title);

        // A list gets an adapter only when its catalog has loaded. Otherwise the list stays empty
        // for this screen.
        if (DeltaFactory.instance().isMusicLoaded()) {
            List<String> categories1 = DeltaFactory.instance().getAllMusicCategory();
            MusicChoiceAdapter adapter1 = new MusicChoiceAdapter(categories1, true);
            musicList.setAdapter(adapter1);
            adapter1.setOnItemClickListener(new MusicItemClickListener(this, adapter1));
        }
        if (DeltaFactory.instance().isSoundLoaded()) {
            List<String> categories2 = DeltaFactory.instance().getAllSoundCategory();
            MusicChoiceAdapter adapter2 = new MusicChoiceAdapter(categories2, false);
            soundList.setAdapter(adapter2);
            adapter2.setOnItemClickListener(new SoundItemClickListener(this, adapter2));
        }

        audioResultContainer = findViewById(R.id.container_audio_result);
        audioNameText = findViewById(R.id.text_audio_name);
        cropDeleteButton = findViewById(R.id.btn_crop_audio_del);
        cropDeleteButton.setOnClickListener(this);
        cropEditButton = findViewById(R.id.btn_crop_audio_edit);
        cropEditButton.setOnClickListener(this);

        cropAudioPanel = findViewById(R.id.bottom_crop_audio);
        findViewById(R.id.btn_ret_crop_audio).setOnClickListener(this);
        findViewById(R.id.btn_complete_crop_audio).setOnClickListener(this);

        cropAudioText = findViewById(R.id.text_crop_audio);

        audioSurface = findViewById(R.id.surface_audio);

        cropBlock = findViewById(R.id.view_crop_block);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropBlock.getLayoutParams();
        cropBlock.setOnTouchListener(new TrimHandleTouchListener(this, params));

        cropAudioPanel.setVisibility(View.INVISIBLE);

        stickerGroup1Button = findViewById(R.id.btn_sticker_group1);
        stickerGroup2Button = findViewById(R.id.btn_sticker_group2);
        stickerGroup3Button = findViewById(R.id.btn_sticker_group3);
        stickerGroup1Button.setOnClickListener(this);
        stickerGroup2Button.setOnClickListener(this);
        stickerGroup3Button.setOnClickListener(this);

        stickerGroup1List = findViewById(R.id.recycle_sticker_group1);
        stickerGroup2List = findViewById(R.id.recycle_sticker_group2);
        stickerGroup3List = findViewById(R.id.recycle_sticker_group3);

        StaggeredGridLayoutManager gridLayoutManager3 = new StaggeredGridLayoutManager(2,
                LinearLayoutManager.HORIZONTAL);
        stickerGroup1List.setLayoutManager(gridLayoutManager3);

        // Each group is looked up by a fixed category key. The same key becomes the adapter's
        // category, which sticker download events are matched against and which forms part of
        // remote sticker paths.
        StickerAdapter group1Adapter = new StickerAdapter(StickerManager.getInstance().stickers.get("comic"), "comic");
        stickerGroup1List.setAdapter(group1Adapter);
        setStickerClickListener(group1Adapter);

        StaggeredGridLayoutManager gridLayoutManager4 = new StaggeredGridLayoutManager(2,
                LinearLayoutManager.HORIZONTAL);
        stickerGroup2List.setLayoutManager(gridLayoutManager4);

        StickerAdapter group2Adapter = new StickerAdapter(StickerManager.getInstance().stickers.get("emoji"), "emoji");
        stickerGroup2List.setAdapter(group2Adapter);
        setStickerClickListener(group2Adapter);

        StaggeredGridLayoutManager gridLayoutManager5 = new StaggeredGridLayoutManager(2,
                LinearLayoutManager.HORIZONTAL);
        stickerGroup3List.setLayoutManager(gridLayoutManager5);

        StickerAdapter group3Adapter = new StickerAdapter(StickerManager.getInstance().stickers.get("lighting"), "lighting");
        stickerGroup3List.setAdapter(group3Adapter);
        setStickerClickListener(group3Adapter);

        boolean success = true;
        // For example, a stored 1920×1080 with rotation 90 gives videoWidth 1080 and videoHeight
        // 1920. A missing rotation counts as 0.
        if (new File(videoPath).exists()) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);
            String rotationValue = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String widthValue = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightValue = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            ScreenUtils.closeQuietly(mediaMetadataRetriever);

            if (!TextUtils.isEmpty(widthValue) && !TextUtils.isEmpty(heightValue)) {
                int rotationAngle = 0;
                if (!TextUtils.isEmpty(rotationValue)) {
                    rotationAngle = Integer.parseInt(rotationValue);
                }

                if (rotationAngle == 90 || rotationAngle == 270) {
                    videoWidth = Integer.parseInt(heightValue);
                    videoHeight = Integer.parseInt(widthValue);
                } else {
                    videoWidth = Integer.parseInt(widthValue);
                    videoHeight = Integer.parseInt(heightValue);
                }

                clipDuration = endTime - startTime;

                // The preview surface is created only once, and then added to the player
                // container.
                if (previewView == null) {
                    previewView = new RenderSurfaceView(this);
                }
                playerContainer.addView(previewView);

                // The sticker overlay fills the attachment container, which is later given the
                // same margins and size as the preview.
                stickerLayer = new StickerView(this);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                stickerLayer.setLayoutParams(params1);

                stickerLayer.post(new ViewSizeRecorder(this));

                attachmentContainer.addView(stickerLayer);
                stickerLayer.setCallback(this);

                // The free area is the full screen width by the screen height minus the effect
                // panel and its bottom bar.
                float panelWidth = ScreenUtils.getScreenWidth();
                float panelHeight = getResources().getDimension(R.dimen.effect_panel_size) +
                        getResources().getDimension(R.dimen.effect_bottom_bar_size);
                float screenHeight = ScreenUtils.getScreenHeight() - panelHeight;

                // For example, 1080×1920 gives 0.5625. An intent angle of 90 inverts this to about
                // 1.778.
                double realAspect = videoWidth / (double) videoHeight;

                if (angle % 180 != 0) {
                    realAspect = 1 / realAspect;
                }
                // targetRect places targetAspect inside the free area. viewRect is then derived
                // from that rectangle and the video's own ratio.
                Rect4f targetRect = ScreenUtils.fitSize(panelWidth, screenHeight, targetAspect);
                Rect4f viewRect = ScreenUtils.toRect(targetRect, (float) realAspect);

                RelativeLayout.LayoutParams previewViewParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();

                // Compares the old size with the new one before the layout params are overwritten.
                boolean same = previewViewParams.width == (int) viewRect.width
                        && previewViewParams.height == (int) viewRect.height;

                previewViewParams.leftMargin = (int) viewRect.x;
                previewViewParams.topMargin = (int) viewRect.y;
                previewViewParams.width = (int) viewRect.width;
                previewViewParams.height = (int) viewRect.height;
                previewView.setLayoutParams(previewViewParams);

                FrameLayout.LayoutParams attachContainerParams = (FrameLayout.LayoutParams) attachmentContainer.getLayoutParams();
                attachContainerParams.leftMargin = previewViewParams.leftMargin;
                attachContainerParams.topMargin = previewViewParams.topMargin;
                attachContainerParams.width = previewViewParams.width;
                attachContainerParams.height = previewViewParams.height;
                attachmentContainer.setLayoutParams(attachContainerParams);

                // When the size has not changed and a player already exists, the decoder's surface
                // texture is handed to the preview again.
                if (same) {
                    if (previewView != null) {
                        if (videoPlayer != null) {
                            previewView.onFrameAvailable(videoPlayer.decoder.surfaceTexture);
                        }
                    }
                }
                if (videoPlayer != null) {
                    videoPlayer.setSize((int) viewRect.width, (int) viewRect.height);
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        if (!success) {
            finish();
            return;
        } else {
            // Player setup is posted 500 ms later on the UI thread through cancelButton's handler.
            cancelButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initPlayer(EditActivity.this);
                }
            }, 500);
        }

        getEffectPanel();
        // one thumbnail per 120px of the timeline width, plus one
        int num = Math.max((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(40.0F)) / 120.0F), 0) + 1;
        TimelineFrameTask frameTask = new TimelineFrameTask(this, num);
        ThreadPools.executor.execute(frameTask);

        // The loader is a shared singleton. The running flag keeps a second screen from starting
        // another thread, and onDestroy clears it and wakes the queue.
        BitmapLoaderThread loaderThread = BitmapLoaderThread.instance;
        if (!loaderThread.running) {
            loaderThread.running = true;
            new Thread(loaderThread).start();
        }
    }

    /**
     * Clears the loading state and, when a preview surface exists, runs player setup on the shared
     * executor.
     */
    public static void initPlayer(EditActivity activity) {
        activity.setLoading(false);
        if (activity.previewView != null) {
            PlayerInitTask task = new PlayerInitTask(activity);
            ThreadPools.executor.execute(task);
        }
    }

    /**
     * If every frame of the tapped sticker is cached, it is added to the overlay at once and the
     * toolbar is hidden. Otherwise a download is queued for each file that is not completed, and
     * the item is marked as loading.
     */
    public final void setStickerClickListener(final StickerAdapter adapter) {
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                StickerBean bean = (StickerBean) adapter.getItem(position);
                if (bean == null) {
                    return;
                }
                if (StickerFileCache.getInstance().hasAllFrames(bean)) {
                    StickerData stickerData = new StickerData();
                    stickerData.type = EffectType.FX_STICKER;
                    stickerData.imagePath = null;
                    stickerData.frames = bean.getFrames();
                    stickerLayer.addSticker(stickerData, bean.getName());
                    toolbar.setVisibility(View.INVISIBLE);
                    return;
                }
                StickerFileCache fileCache = StickerFileCache.getInstance();
                String category = adapter.category;
                // the thumbnail is downloaded together with the frames
                List<String> files = new ArrayList<>(bean.getFrames());
                files.add(0, bean.getThumbnail());
                for (String frame : files) {
                    // The local name is the Base64 of the frame string without padding or
                    // wrapping, so the same frame always maps to the same file in the sticker
                    // image directory.
                    String encodedName = new String(Base64.encode(frame.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
                    String extension = StickerFileCache.getExtension(frame);
                    String localPath = fileCache.stickerImageDir + File.separator + encodedName + "." + extension;
                    String remotePath;
                    // A frame starting with "/" is placed under its category and sticker name. For
                    // example, category emoji, name smile and frame /1.png give
                    // /emoji/smile/1.png. Any other value is used as is.
                    if (frame.startsWith("/")) {
                        remotePath = "/" + category + "/" + bean.getName() + frame;
                    } else {
                        remotePath = frame;
                    }
                    try {
                        // URLEncoder turns spaces into "+", which is then replaced with %20. It
                        // also encodes "/", so /emoji/smile/1.png becomes
                        // %2Femoji%2Fsmile%2F1.png. On an encoding error the path stays unencoded.
                        remotePath = URLEncoder.encode(remotePath, "UTF-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String url = ConfigManager.getInstance().baseUrl + "sticker" + remotePath;
                    Log2.error(url);
                    BaseDownloadTask task;
                    if (!fileCache.hasStickerImage(frame)) {
                        task = FileDownloader.getImpl().create(url);
                    } else {
                        // An already cached frame is skipped only when its download is completed.
                        // Otherwise it is downloaded again.
                        if (FileDownloader.getImpl().getStatus(url, localPath) == FileDownloadStatus.completed) {
                            continue;
                        }
                        task = FileDownloader.getImpl().create(url);
                    }
                    // Tags 1 and 2 carry the bean and the category to the file cache, which is the
                    // listener for every task.
                    task.setPath(localPath);
                    task.setTag(1, bean);
                    task.setTag(2, category);
                    task.setListener(fileCache);
                    task.start();
                }
                // The item is marked as loading even when every file was skipped as completed.
                bean.setLoading(true);
                adapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onViewClick(int id) {
        switch (id) {
            case R.id.btn_tab_filter:
                filterTabButton.setSelected(true);
                soundTabButton.setSelected(false);
                stickerTabButton.setSelected(false);
                effectContainer.setVisibility(View.VISIBLE);
                soundContainer.setVisibility(View.INVISIBLE);
                stickerContainer.setVisibility(View.INVISIBLE);
                redoUndoContainer.setVisibility(View.VISIBLE);
                break;
            // Opening the sound tab also runs the music choice case, so music is the default
            // sub-view.
            case R.id.btn_tab_sound:
                filterTabButton.setSelected(false);
                soundTabButton.setSelected(true);
                stickerTabButton.setSelected(false);
                effectContainer.setVisibility(View.INVISIBLE);
                soundContainer.setVisibility(View.VISIBLE);
                stickerContainer.setVisibility(View.INVISIBLE);
                redoUndoContainer.setVisibility(View.INVISIBLE);
                onViewClick(R.id.btn_choice_music);
                break;
            // Selects the first sticker group by passing its button to onClick.
            case R.id.btn_tab_sticker:
                filterTabButton.setSelected(false);
                soundTabButton.setSelected(false);
                stickerTabButton.setSelected(true);
                effectContainer.setVisibility(View.INVISIBLE);
                soundContainer.setVisibility(View.INVISIBLE);
                stickerContainer.setVisibility(View.VISIBLE);
                redoUndoContainer.setVisibility(View.INVISIBLE);
                onClick(stickerGroup1Button);
                break;
            // When a music track is bound, the lists are hidden and its localized name is shown.
            // Otherwise the music list is offered.
            case R.id.btn_choice_music:
                musicChoiceButton.setSelected(true);
                soundChoiceButton.setSelected(false);
                Music musicSelected = SimplePlayer.instance().getMusic();
                if (musicSelected != null) {
                    musicList.setVisibility(View.INVISIBLE);
                    soundList.setVisibility(View.INVISIBLE);
                    audioResultContainer.setVisibility(View.VISIBLE);
                    String language = DeltaFactory.instance().getLocalLanguageForMusic();
                    audioNameText.setText(DeltaFactory.instance().getLocalizableStringForMusic(language, musicSelected.getName()));
                } else {
                    musicList.setVisibility(View.VISIBLE);
                    soundList.setVisibility(View.INVISIBLE);
                    audioResultContainer.setVisibility(View.INVISIBLE);
                }
                break;
            // Same as the music choice, but for the bound sound and the sound list.
            case R.id.btn_choice_sound:
                musicChoiceButton.setSelected(false);
                soundChoiceButton.setSelected(true);
                Sound soundSelected = SoundPlayer.instance().getSound();
                if (soundSelected != null) {
                    musicList.setVisibility(View.INVISIBLE);
                    soundList.setVisibility(View.INVISIBLE);
                    audioResultContainer.setVisibility(View.VISIBLE);
                    String language = DeltaFactory.instance().getLocalLanguageForSound();
                    audioNameText.setText(DeltaFactory.instance().getLocalizableStringForSound(language, soundSelected.getName()));
                } else {
                    musicList.setVisibility(View.INVISIBLE);
                    soundList.setVisibility(View.VISIBLE);
                    audioResultContainer.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.btn_complete_crop_audio:
                // With the crop panel already closed, onBackPressed acts on the next layer in its
                // order. The matching choice view is then refreshed.
                closeAudioCrop();
                onBackPressed();
                if (musicChoiceButton.isSelected()) {
                    onViewClick(R.id.btn_choice_music);
                } else {
                    onViewClick(R.id.btn_choice_sound);
                }
                break;
            // Pauses and returns early if no track is bound. Otherwise it opens the crop panel in
            // edit mode, builds the waveform off the UI thread and updates the trim bar.
            case R.id.btn_crop_audio_edit:
                pausePreview();
                if (musicChoiceButton.isSelected()) {
                    pausePreview();
                    Music musicEdit = SimplePlayer.instance().getMusic();
                    if (musicEdit == null) return;
                    isCropEditing = true;
                    cropAudioPanel.setVisibility(View.VISIBLE);
                    audioSurface.setVisibility(View.VISIBLE);

                    String lang = DeltaFactory.instance().getLocalLanguageForMusic();
                    String actualName = DeltaFactory.instance().getLocalizableStringForMusic(lang, musicEdit.getName());
                    cropAudioText.setText(actualName);

                    final String path = StickerFileCache.getInstance().getMusicPath(musicEdit.getAudioUrl());
                    // Track durations are whole seconds, turned into microseconds here, so 30
                    // becomes 30,000,000.
                    long duration = musicEdit.getDuration() * 1000000L;
                    AudioCropTask cropTask = new AudioCropTask(this, path, duration);
                    Workers.executor.execute(cropTask);
                    runOnUiThread(new MusicTrimBarUpdater(this));
                    isCropAudioOpen = true;
                } else {
                    pausePreview();
                    Sound soundEdit = SoundPlayer.instance().getSound();
                    if (soundEdit == null) return;
                    isCropEditing = true;
                    cropAudioPanel.setVisibility(View.VISIBLE);
                    audioSurface.setVisibility(View.VISIBLE);

                    String lang = DeltaFactory.instance().getLocalLanguageForSound();
                    String actualName = DeltaFactory.instance().getLocalizableStringForSound(lang, soundEdit.getName());
                    cropAudioText.setText(actualName);
                    final String soundPath = StickerFileCache.getInstance().getSoundPath(soundEdit.getAudioUrl());
                    long soundDuration = soundEdit.getDuration() * 1000000L;
                    AudioCropTask soundCropTask = new AudioCropTask(this, soundPath, soundDuration);
                    Workers.executor.execute(soundCropTask);
                    runOnUiThread(new SoundTrimBarUpdater(this));
                    isCropAudioOpen = true;
                }
                break;
            case R.id.btn_crop_audio_del:
                // Releases the selected player, then reruns the choice case so the views follow
                // whatever that player now reports.
                pausePreview();
                if (musicChoiceButton.isSelected()) {
                    SimplePlayer.instance().release();
                    onViewClick(R.id.btn_choice_music);
                } else {
                    SoundPlayer.instance().release();
                    onViewClick(R.id.btn_choice_sound);
                }
                break;
            case R.id.btn_ret:
            case R.id.btn_cancel:
                onBackPressed();
                break;
            // A freshly chosen track is released on return, while a track opened for editing is
            // kept. In both cases the crop panel closes.
            case R.id.btn_ret_crop_audio:
                if (!isCropEditing) {
                    if (musicChoiceButton.isSelected()) {
                        SimplePlayer.instance().release();
                    } else {
                        SoundPlayer.instance().release();
                    }
                }
                closeAudioCrop();
                break;
            case R.id.btn_undo:
                // Moves the newest effect to the redo list and seeks to its start. The panel's
                // listener is this activity, which the cast relies on.
                EffectPanel panel = getEffectPanel();
                if (panel.progressInfos.size() > 0) {
                    EffectProgressInfo progressInfo = panel.progressInfos.remove(panel.progressInfos.size() - 1);
                    if (panel.listener != null) {
                        ((EditActivity) panel.listener).seekToOffset(progressInfo.startTime);
                    }
                    panel.redoInfos.add(progressInfo);
                    panel.resolveOverlaps();
                    panel.seekBar.invalidate();
                }
                updateEffectUndoButtons();
                break;
            case R.id.btn_redo:
                // Restores the newest undone effect and seeks to its end. Overlaps are then
                // recomputed and the bar redrawn.
                EffectPanel panel1 = getEffectPanel();
                if (panel1.redoInfos.size() > 0) {
                    EffectProgressInfo progressInfo1 = panel1.redoInfos.remove(panel1.redoInfos.size() - 1);
                    if (panel1.listener != null) {
                        ((EditActivity) panel1.listener).seekToOffset(progressInfo1.endTime);
                    }
                    panel1.progressInfos.add(progressInfo1);
                    panel1.resolveOverlaps();
                    panel1.seekBar.invalidate();
                }
                updateEffectUndoButtons();
                break;
            // The play button only resumes. A tap on the player area toggles between playing and
            // paused.
            case R.id.btn_player:
                resumePreview();
                break;
            case R.id.container_player:
                if (isPaused) {
                    resumePreview();
                } else {
                    pausePreview();
                }
                break;
            case R.id.btn_make:
                // Pauses and opens the preview screen with the same five clip extras this screen
                // was started with.
                pausePreview();
                Intent intent = new Intent(this, PreviewActivity.class);
                intent.putExtra("videoPath", videoPath);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("angle", angle);
                intent.putExtra("targetAspect", targetAspect);
                startActivity(intent);
                System.gc();
                break;
            // Exactly one sticker group list is visible at a time, and its button is the only one
            // selected.
            case R.id.btn_sticker_group1:
                stickerGroup1Button.setSelected(true);
                stickerGroup2Button.setSelected(false);
                stickerGroup3Button.setSelected(false);
                stickerGroup1List.setVisibility(View.VISIBLE);
                stickerGroup2List.setVisibility(View.INVISIBLE);
                stickerGroup3List.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_sticker_group2:
                stickerGroup1Button.setSelected(false);
                stickerGroup2Button.setSelected(true);
                stickerGroup3Button.setSelected(false);
                stickerGroup1List.setVisibility(View.INVISIBLE);
                stickerGroup2List.setVisibility(View.VISIBLE);
                stickerGroup3List.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_sticker_group3:
                stickerGroup1Button.setSelected(false);
                stickerGroup2Button.setSelected(false);
                stickerGroup3Button.setSelected(true);
                stickerGroup1List.setVisibility(View.INVISIBLE);
                stickerGroup2List.setVisibility(View.INVISIBLE);
                stickerGroup3List.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Static helpers that take the activity explicitly, so callers holding only a reference can
     * start playback or prepare a chosen track.
     */
    public static void resumePreviewOf(EditActivity activity) {
        activity.resumePreview();
    }

    public static void prepareMusicOf(EditActivity activity, Music musicSelected) {
        activity.prepareMusicAudio(musicSelected);
    }

    public static void prepareSoundOf(EditActivity activity, Sound soundSelected) {
        activity.prepareSoundAudio(soundSelected);
    }

    /**
     * Binds a newly chosen music track. The waveform and cropper are built on a worker thread,
     * while the repeat periods and the crop block width are set on the UI thread.
     */
    public final void prepareMusicAudio(final Music musicSelected) {
        pausePreview();
        // The player is initialized before its path and periods are set. A previous cropper is
        // replaced only in the worker task below.
        SimplePlayer.instance().init();
        cropAudioPanel.setVisibility(View.VISIBLE);
        audioSurface.setVisibility(View.VISIBLE);

        String lang = DeltaFactory.instance().getLocalLanguageForMusic();
        String actualName = DeltaFactory.instance().getLocalizableStringForMusic(lang, musicSelected.getName());
        cropAudioText.setText(actualName);

        final String path = StickerFileCache.getInstance().getMusicPath(musicSelected.getAudioUrl());

        SimplePlayer.instance().setPath(path);
        final long durationUs = musicSelected.getDuration() * 1000000L;

        Runnable cropRunnable = new Runnable() {
            @Override
            public void run() {
                // The cropper and waveform are built off the UI thread. Each new track destroys
                // and replaces the one before, and closeAudioCrop destroys the current one.
                if (audioCropper != null) audioCropper.destroy();
                audioCropper = new AudioCropper(path);
                WaveformRenderer.drawWaveform(audioCropper, durationUs, audioSurface);
            }
        };

        Workers.executor.execute(cropRunnable);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long allMergeTime = 0;
                if (clipDuration > durationUs) {
                    // repeat the track until it covers the whole clip, then trim the last period
                    int count = 1;
                    while (true) {
                        SimplePlayer.Period period = new SimplePlayer.Period();
                        period.start = 0;
                        period.end = durationUs;
                        SimplePlayer.instance().add(period);
                        Log2.error("计算:" + count);
                        if (count * durationUs >= clipDuration) {
                            allMergeTime = count * durationUs;
                            break;
                        }
                        count++;
                    }
                    // For example, a 25,000,000 clip with a 10,000,000 track adds three full
                    // periods, for a total of 30,000,000. The last period's end becomes 10,000,000
                    // − 5,000,000 = 5,000,000. The long multiplication cannot overflow an int.
                    SimplePlayer.instance().setLastEnd(durationUs - (allMergeTime - clipDuration));
                    Log2.error("调整时长:" + allMergeTime);
                } else {
                    // A track at least as long as the clip gets one period that is cut to the clip
                    // length. The total stays the full track length, so a clip of 8,000,000 on a
                    // track of 10,000,000 gives a total of 10,000,000.
                    SimplePlayer.Period period = new SimplePlayer.Period();
                    period.start = 0;
                    period.end = clipDuration;
                    SimplePlayer.instance().add(period);
                    allMergeTime = durationUs;
                }

                SimplePlayer.instance().bindMusic(musicSelected);
                SimplePlayer.instance().setCalcDuration(allMergeTime);

                int audioSurfaceWidth = audioSurface.getWidth();

                // The crop block shows the share of the total track that the clip covers. On a 900
                // px surface, 25 over 30 gives 750 px and 8 over 10 gives 720 px. The block is
                // reset to the left edge.
                float percent =  1.0f * clipDuration / allMergeTime;


                int width = (int) (audioSurfaceWidth * percent);
                RelativeLayout.LayoutParams audioParams = (RelativeLayout.LayoutParams) cropBlock.getLayoutParams();
                audioParams.width = width;
                audioParams.leftMargin = 0;
                cropBlock.setLayoutParams(audioParams);
            }
        });
    }

    /**
     * Same flow as prepareMusicAudio, but through the sound player and the sound file path.
     */
    public final void prepareSoundAudio(final Sound soundSelected) {
        pausePreview();
        SoundPlayer.instance().init();
        cropAudioPanel.setVisibility(View.VISIBLE);
        audioSurface.setVisibility(View.VISIBLE);

        String lang = DeltaFactory.instance().getLocalLanguageForSound();
        String actualName = DeltaFactory.instance().getLocalizableStringForSound(lang, soundSelected.getName());
        cropAudioText.setText(actualName);

        final String path = StickerFileCache.getInstance().getSoundPath(soundSelected.getAudioUrl());

        SoundPlayer.instance().setPath(path);
        final long durationUs = soundSelected.getDuration() * 1000000L;

        Runnable cropRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioCropper != null) audioCropper.destroy();
                audioCropper = new AudioCropper(path);
                WaveformRenderer.drawWaveform(audioCropper, durationUs, audioSurface);
            }
        };

        Workers.executor.execute(cropRunnable);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long allMergeTime = 0;
                // For example, a 7,000,000 clip with a 3,000,000 sound needs three periods, for a
                // total of 9,000,000. The last period then ends at 3,000,000 − 2,000,000 =
                // 1,000,000.
                if (clipDuration > durationUs) {
                    // repeat the sound until it covers the whole clip, then trim the last period
                    int count = 1;
                    while (true) {
                        SoundPlayer.Period period = new SoundPlayer.Period();
                        period.start = 0;
                        period.end = durationUs;
                        SoundPlayer.instance().add(period);
                        Log2.error("计算:" + count);
                        if (count * durationUs >= clipDuration) {
                            allMergeTime = count * durationUs;
                            break;
                        }
                        count++;
                    }
                    SoundPlayer.instance().setLastEnd(durationUs - (allMergeTime - clipDuration));
                    Log2.error("调整时长:" + allMergeTime);
                } else {
                    SoundPlayer.Period period = new SoundPlayer.Period();
                    period.start = 0;
                    period.end = clipDuration;
                    SoundPlayer.instance().add(period);
                    allMergeTime = durationUs;
                }

                SoundPlayer.instance().bindSound(soundSelected);
                SoundPlayer.instance().setCalcDuration(allMergeTime);

                int audioSurfaceWidth = audioSurface.getWidth();

                // For example, 7,000,000 over 9,000,000 on a 900 px surface gives a crop block 700
                // px wide.
                float percent =  clipDuration * 1.0f / allMergeTime;


                int width = (int) (audioSurfaceWidth * percent);
                RelativeLayout.LayoutParams audioParams = (RelativeLayout.LayoutParams) cropBlock.getLayoutParams();
                audioParams.width = width;
                audioParams.leftMargin = 0;
                cropBlock.setLayoutParams(audioParams);
            }
        });
    }

    /**
     * Destroys the cropper and hides the waveform only when the panel is visible. The edit flag is
     * cleared in every case.
     */
    public final void closeAudioCrop() {
        if (cropAudioPanel.getVisibility() == View.VISIBLE) {
            cropAudioPanel.setVisibility(View.INVISIBLE);

            NativeObject cropper = audioCropper;
            if (cropper != null) {
                cropper.destroy();
            }
            audioSurface.setVisibility(View.INVISIBLE);
        }
        isCropEditing = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        pausePreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EffectPanel panel = getEffectPanel();
        EffectPanel.selectedEffect = null;
        panel.seekBar.setClearMemory(true);
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (audioCropper != null) {
            audioCropper.destroy();
        }
        if (previewView != null) {
            previewView.releaseGl();
            previewView = null;
        }
        if (frameBitmaps != null) {
            for (int i = 0, size = frameBitmaps.size(); i < size; i++) {
                Bitmap bitmap = frameBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    try {
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            System.gc();
        }

        EffectProgressTracker tracker = EffectProgressTracker.instance;
        // The shared progress list is cleared under the same lock that findEffectAt uses to read
        // it.
        synchronized (tracker) {
            tracker.pendingProgress.clear();
        }

        StoragePathHolder pathHolder = StoragePathHolder.getInstance();
        // Deletes only the top-level entries of the temp directory. listFiles returns null when
        // the directory is missing, which skips the loop.
        File[] tempFiles = new File(pathHolder.tempDirectory).listFiles();
        if (tempFiles != null && tempFiles.length > 0) {
            for (File file : tempFiles) {
                file.delete();
            }
        }

        SimplePlayer.instance().release();
        SoundPlayer.instance().release();

        EffectTaskQueue.instance.clearTasks();

        BitmapLoaderThread loaderThread = BitmapLoaderThread.instance;
        // running is cleared before notify, so a thread waiting on the queue monitor wakes and
        // sees the stop flag.
        loaderThread.running = false;
        synchronized (loaderThread.queue) {
            loaderThread.queue.notify();
        }
        synchronized (loaderThread.bitmapCache) {
            for (CachedBitmap bitmap : loaderThread.bitmapCache.values()) {
                bitmap.recycle();
            }
            loaderThread.bitmapCache.clear();
        }

        System.gc();
    }

    @Override
    public void onBackPressed() {
        if (getBottomToolPanel().rootView.getVisibility() == View.VISIBLE) {
            getBottomToolPanel().hide();
        } else if (cropAudioPanel.getVisibility() == View.VISIBLE) {
            if (!isCropEditing) {
                if (musicChoiceButton.isSelected()) {
                    SimplePlayer.instance().release();
                } else {
                    SoundPlayer.instance().release();
                }
            }
            closeAudioCrop();
        } else if (bottomContent.getVisibility() == View.VISIBLE) {
            bottomContent.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else if (isCropAudioOpen) {
            isCropAudioOpen = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppPrefs.primaryList.clear();
        AppPrefs.secondaryList.clear();
        AppPrefs.tertiaryList.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenUtils.setFullScreen(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final StickerDownloadedEvent item) {
        if (item.bean == null) return;
        if (!StickerFileCache.getInstance().hasAllFrames(item.bean)) return;
        StickerAdapter adapter = (StickerAdapter) stickerGroup1List.getAdapter();
        StickerAdapter adapter1 = (StickerAdapter) stickerGroup2List.getAdapter();
        StickerAdapter adapter2 = (StickerAdapter) stickerGroup3List.getAdapter();

        if (adapter.category.equals(item.category)) {
            adapter.notifyDataSetChanged();
        }

        if (adapter1.category.equals(item.category)) {
            adapter1.notifyDataSetChanged();
        }

        if (adapter2.category.equals(item.category)) {
            adapter2.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final AudioDownloadedEvent event) {
        boolean audioShowing = bottomContent.getVisibility() == View.VISIBLE;
        if (audioShowing) {
            if (musicChoiceButton.isSelected()) {
                if (musicCategoryGrid.getAdapter() != null) {
                    musicCategoryGrid.getAdapter().notifyDataSetChanged();
                }
                if (pendingMusic != null && StickerFileCache.getInstance().hasMusic(pendingMusic.getAudioUrl())) {
                    prepareMusicAudio(pendingMusic);
                    pendingMusic = null;
                }
            } else {
                if (soundCategoryGrid.getAdapter() != null) {
                    soundCategoryGrid.getAdapter().notifyDataSetChanged();
                }
                if (pendingSound != null && StickerFileCache.getInstance().hasSound(pendingSound.getAudioUrl())) {
                    prepareSoundAudio(pendingSound);
                    pendingSound = null;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PreviewClosedEvent event) {
        stickerLayer.mergePaths();
        stickerLayer.stickerPaths.clear();
        stickerLayer.removeAllViews();

        EffectTaskQueue.instance.clearTasks();
    }

}
