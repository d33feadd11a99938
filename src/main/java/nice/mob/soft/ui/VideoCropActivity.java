/*
 * Lets the user pick a time range of a local video and shows it in a crop frame before editing.
 * initViews reads the path and target aspect from the launching Intent and probes rotation, size
 * and duration with MediaMetadataRetriever. It then lays out the preview and overlay through
 * setupFrame, places the trim flags on a timeline, and schedules player creation and thumbnail
 * extraction. The public fields are the state shared with the helper listeners and tasks, each of
 * which is handed this activity. All times are microseconds. The Next button releases the player
 * and GL view and hands the range to EditActivity.
 */
package nice.mob.soft.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.musjoy.vidomix.pro.R;

import app.util.ScreenUtils;

import com.prilaren.nineties.widget.OverlayFrameView;

import app.render.util.Rect4f;
import app.render.util.Size2f;
import app.render.util.ThreadPools;

import video.render.RenderSurfaceView;
import video.render.VideoPlayer;

import es.dmoral.toasty.Toasty;

import app.media.task.CropTouchListener;
import app.media.task.FrameThumbnailTask;
import app.media.task.DurationButtonsUpdater;
import app.media.task.Clip5sClickListener;
import app.media.task.Clip10sClickListener;
import app.media.task.Clip15sClickListener;
import app.media.task.SelectionResetClickListener;
import app.media.task.CropPlayerInitTask;
import app.media.task.TrimTouchListener;
import app.media.task.LeftFlagTouchListener;
import app.ui.base.BaseActivity;

import java.io.File;
import java.util.List;

/**
 * Also receives playback callbacks from VideoPlayer, which move the play marker along the same
 * timeline that the trim flags use.
 */
public class VideoCropActivity extends BaseActivity implements VideoPlayer.VideoPlayerListener {
    /**
     * These three spacings are in dp and always pass through ScreenUtils.dpToPx; together they
     * give the 2*10+2*20+5 = 65 dp of screen width that the timeline does not use.
     */
    public int frameMargin = 20;
    public int flagGap = 5;
    public int flagInset = 10;

    public OverlayFrameView overlayFrameView;
    public RenderSurfaceView previewView;
    public ImageView cutLeftFlag;
    public ImageView cutRightFlag;
    public View playFlag;
    public View containerTimeSlice;

    public View btnBack;
    public Button btnNext;
    public ImageView btnPlayer;
    public TextView textDuration;
    public Button btn5Second;
    public Button btn10Second;
    public Button btn15Second;
    public Button btnFree;

    public RelativeLayout contentView;
    public LinearLayout containerProgressThumbnail;

    public VideoPlayer videoPlayer;

    public String videoPath;
    /**
     * Starts as the Intent's target aspect (9:16 if absent) and is used in that form by
     * setupFrame, then is replaced by the video's own width/height and forwarded to EditActivity.
     */
    public float aspectRatio;
    public float frameScale;
    public float frameBaseWidth;
    public float targetAspect;
    public int videoRotation;
    public int videoWidth;
    public int videoHeight;
    public int cropOffset;
    /**
     * Duration in microseconds (metadata milliseconds times 1000); startTime, endTime and
     * playPosition use the same unit.
     */
    public long videoDurationUs;
    public long startTime;
    public long endTime;
    public long playPosition;

    /**
     * Area available to the preview: full screen width, and screen height minus the bottom bar and
     * the 81 dp strip that holds the play marker.
     */
    public Size2f screenLayout;
    public Rect4f frameRect;
    public Rect4f moveFrameRect;
    public Rect4f targetRect;
    public float frameOffset;
    /**
     * Pixel width of the timeline that times are mapped onto; a time t sits at t / videoDurationUs
     * * timelineWidth pixels from its start.
     */
    public int timelineWidth;

    /**
     * Recycled and cleared in onDestroy while holding this list's monitor, so any writer should
     * lock the same object.
     */
    public List<Bitmap> thumbnails;

    /** Where a slide of the whole trim window began, and how far it may go (TrimTouchListener). */
    public float touchDownX;
    public float startHandleDownX;
    public float maxSlideRight;
    public float maxSlideLeft;

    /**
     * Validates the input, measures the video, builds the preview and sets up the timeline; any
     * failure to read the metadata finishes the activity before the player is scheduled.
     */
    @Override
    public void initViews() {
        videoPath = getIntent().getStringExtra("videoPath");
        // The Intent aspect is read first because setupFrame needs it for the crop frame before it
        // is overwritten below.
        aspectRatio = getIntent().getFloatExtra("targetAspect", 9.0f / 16.0f);
        boolean isAlbumEnter = getIntent().getBooleanExtra("isAlbumEnter", false);
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            String errorInfo = getString(R.string.hint_video_not_exist);
            Toasty.info(getApplicationContext(), errorInfo,
                Toast.LENGTH_SHORT,
                true).show();
            finish();
        }
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        int bottombarHeight = getResources()
            .getDimensionPixelSize(R.dimen.crop_bottom_bar_size);
        // Height of the play-marker strip, kept out of the preview area.
        int playflagHeight = ScreenUtils.dpToPx(81.0f);
        screenLayout = new Size2f(ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenHeight() - bottombarHeight - playflagHeight);
        contentView = findViewById(R.id.content_view);
        containerProgressThumbnail = findViewById(R.id.container_progress_thumbnail);
        containerTimeSlice = findViewById(R.id.container_time_slice);
        cutLeftFlag = findViewById(R.id.cut_left_flag);
        cutRightFlag = findViewById(R.id.cut_right_flag);
        playFlag = findViewById(R.id.play_flag);
        btnPlayer = findViewById(R.id.btn_player);
        btnPlayer.setOnClickListener(this);
        textDuration = findViewById(R.id.text_duration);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        btn5Second = findViewById(R.id.btn_5_second);
        btn10Second = findViewById(R.id.btn_10_second);
        btn15Second = findViewById(R.id.btn_15_second);
        btnFree = findViewById(R.id.btn_free);
        btnFree.setSelected(true);
        // Posted so the duration buttons are updated after the first layout pass rather than
        // during initViews.
        btn15Second.post(new DurationButtonsUpdater(this));
        btn5Second.setOnClickListener(new Clip5sClickListener(this));
        btn10Second.setOnClickListener(new Clip10sClickListener(this));
        btn15Second.setOnClickListener(new Clip15sClickListener(this));
        btnFree.setOnClickListener(new SelectionResetClickListener(this));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays true unless every metadata step succeeds, so a missing width, height or duration
        // also ends in finish().
        boolean errorTriggered = true;
        try {
            retriever.setDataSource(videoPath);
            String rotvalue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String vwvalue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String vhvalue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duvalue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(vwvalue) && !TextUtils.isEmpty(vhvalue)
                && !TextUtils.isEmpty(duvalue)) {
                // For 90 or 270 degree rotation the stored width and height are swapped, so
                // videoWidth/videoHeight describe the picture as displayed.
                videoRotation = TextUtils.isEmpty(rotvalue) ? 0 : Integer.parseInt(rotvalue);
                if (videoRotation == 90 || videoRotation == 270) {
                    videoWidth = Integer.parseInt(vhvalue);
                    videoHeight = Integer.parseInt(vwvalue);
                } else {
                    videoWidth = Integer.parseInt(vwvalue);
                    videoHeight = Integer.parseInt(vhvalue);
                }
                videoDurationUs = Long.parseLong(duvalue) * 1000;
                if (previewView == null) {
                    previewView = new RenderSurfaceView(this);
                }
                if (overlayFrameView == null) {
                    overlayFrameView = new OverlayFrameView(this);
                }
                contentView.addView(previewView);
                // setupFrame must run after previewView is added to contentView, because it casts
                // the view's layout params to RelativeLayout.LayoutParams.
                setupFrame();
                errorTriggered = false;
                retriever.release();
                // Set only after setupFrame, which has already built the crop frame from the
                // Intent aspect.
                aspectRatio = (1.0f * videoWidth) / videoHeight;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            errorTriggered = true;
        }
        // The error path closes the retriever quietly; the success path has already released it.
        if (errorTriggered) {
            ScreenUtils.closeQuietly(retriever);
            finish();
            return;
        }
        // Player creation is delayed 500 ms so that it runs after the views have been laid out.
        btnBack.postDelayed(new Runnable() {
            @Override
            public void run() {
                initPlayer(VideoCropActivity.this);
            }
        }, 500);
        timelineWidth = ScreenUtils.getScreenWidth()
            - ScreenUtils.dpToPx(2 * flagInset + 2 * frameMargin + flagGap);
        // Without a range chosen earlier, the selection covers the whole video.
        if (endTime <= 0) {
            endTime = videoDurationUs;
        }
        String durationLabel = String.format(
            getString(R.string.label_crop_choice_time_duration),
            (endTime - startTime) / 1000000.0f);
        textDuration.setText(durationLabel);
        RelativeLayout.LayoutParams leftParm =
            (RelativeLayout.LayoutParams)cutLeftFlag.getLayoutParams();
        RelativeLayout.LayoutParams rightParm = (RelativeLayout.LayoutParams)
            cutRightFlag.getLayoutParams();
        // Offsets of the flags from the timeline ends. With startTime 0 and endTime equal to the
        // duration, leftMargin is 0 and rightMargin is screenWidth - timelineWidth - 65dp = 0, so
        // both flags sit at frameMargin.
        int leftMargin = (int) (timelineWidth * (startTime / (float) videoDurationUs));
        int rightMargin = ScreenUtils.getScreenWidth() -
            (int) (timelineWidth * (endTime / (float) videoDurationUs));
        rightMargin -=
            ScreenUtils.dpToPx(2 * flagInset + 2 * frameMargin + flagGap);
        leftParm.leftMargin = ScreenUtils.dpToPx(frameMargin) + leftMargin;
        cutLeftFlag.setLayoutParams(leftParm);
        rightParm.rightMargin = ScreenUtils.dpToPx(frameMargin) + rightMargin;
        cutRightFlag.setLayoutParams(rightParm);
        // The play marker starts at the left flag, matching playback from startTime.
        playFlag.setX(cutLeftFlag.getX());
        containerTimeSlice.setOnTouchListener(new TrimTouchListener(
            VideoCropActivity.this, leftParm,
            rightParm));
        cutLeftFlag.setOnTouchListener(new LeftFlagTouchListener(
            VideoCropActivity.this, leftParm));
        cutRightFlag.setOnTouchListener(new CropTouchListener(
            VideoCropActivity.this, rightParm));
        // Thumbnails are extracted on the shared pool so that decoding frames does not block the
        // UI thread.
        FrameThumbnailTask extractTask = new FrameThumbnailTask(this);
        ThreadPools.executor.execute(extractTask);
    }

    /**
     * Next releases the player and the GL surface before EditActivity starts, so that the two
     * screens do not hold decoders at the same time.
     */
    @Override
    public void onViewClick(int id) {
        if (id == R.id.btn_back) {
            onBackPressed();
        } else if (id == R.id.btn_next) {
            pauseVideo();
            if (videoPlayer != null) {
                videoPlayer.release();
                videoPlayer = null;
            }
            if (previewView != null) {
                previewView.releaseGl();
                previewView = null;
            }
            Intent intent = new Intent(VideoCropActivity.this,
                EditActivity.class);
            intent.putExtra("videoPath", videoPath);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            // Crop range and aspect go on in microseconds and as width/height; rotation is always
            // sent as 0.
            intent.putExtra("angle", 0);
            intent.putExtra("targetAspect", aspectRatio);
            startActivity(intent);
            finish();
        } else if (id == R.id.btn_player) {
            if (videoPlayer != null) {
                if (videoPlayer.playing) {
                    pauseVideo();
                } else {
                    playVideo();
                }
            }
        }
    }

    /**
     * Plays only the selected range; a call while already playing does nothing.
     */
    public final void playVideo() {
        if (videoPlayer != null && !videoPlayer.playing) {
            videoPlayer.playRange(startTime, endTime);
            btnPlayer.setSelected(true);
        }
    }

    /**
     * Pausing only clears the player's playing flag and the button state; no other player call is
     * made.
     */
    public void pauseVideo() {
        if (videoPlayer != null && videoPlayer.playing) {
            videoPlayer.playing = false;
            btnPlayer.setSelected(false);
        }
    }

    /**
     * Fits the video's aspect into screenLayout to place the preview, then derives the crop frame
     * inside that rectangle from aspectRatio.
     */
    public final void setupFrame() {
        float aspect = (float) (videoWidth * 1.0 / videoHeight);
        targetRect = ScreenUtils.fitSize(screenLayout.width, screenLayout.height, aspect);
        // moveFrameRect is the same object as targetRect, not a copy.
        moveFrameRect = targetRect;
        frameRect = ScreenUtils.toRect(targetRect, aspectRatio);
        overlayFrameView.setMoveFrame(moveFrameRect);
        overlayFrameView.setFrame(frameRect);
        RelativeLayout.LayoutParams splayout =
            (RelativeLayout.LayoutParams)previewView.getLayoutParams();
        // Measured before the params are overwritten, so it compares the old size with the new
        // one.
        boolean isSizeUnchanged = (splayout.width == (int)targetRect.width
            && splayout.height == (int)targetRect.height);
        splayout.leftMargin = (int)targetRect.x;
        splayout.topMargin = (int)targetRect.y;
        splayout.width = (int)targetRect.width;
        splayout.height = (int)targetRect.height;
        previewView.setLayoutParams(splayout);
        // Redraw the current frame when the view keeps its size
        if (isSizeUnchanged && previewView != null && videoPlayer != null) {
            // On the first call from initViews videoPlayer is still null, so this redraw only
            // happens on later calls.
            previewView.onFrameAvailable(videoPlayer.decoder.surfaceTexture);
        }
    }

    /**
     * Shows the selected length in seconds, for example 5,000,000 µs becomes 5.0.
     */
    public final void updateDurationText() {
        long duration = endTime - startTime;
        String timeText =
           String.format(
               getString(R.string.label_crop_choice_time_duration),
          (duration) / 1000000.0f);
        textDuration.setText(timeText);
    }

    /**
     * May be called off the UI thread, so the position is stored in the field and the marker is
     * moved inside runOnUiThread.
     */
    @Override
    public void onPlaybackProgress(final long playPosition) {
        this.playPosition = playPosition;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    // Marker x = position fraction times timelineWidth plus (frameMargin +
                    // flagInset) dp; halfway through with a 1000 px timeline gives 500 px + 30 dp.
                    playFlag.setX(((float)VideoCropActivity.this.playPosition)
                        / VideoCropActivity.this.videoDurationUs
                        * VideoCropActivity.this.timelineWidth
                        + ScreenUtils.dpToPx(
                            VideoCropActivity.this.frameMargin
                                + VideoCropActivity.this.flagInset)
                    );
                }
            }
        });
    }

    @Override
    public void onPlaybackEnded() {
        // The marker is sent back to the start of the range so the next play begins where the
        // marker shows.
        playPosition = startTime;
        // The 100 ms delay and the isDestroyed check keep the update away from an activity that
        // has already been torn down.
        btnBack.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    playFlag.setX(
                        playPosition / (float)videoDurationUs * (float)timelineWidth
                            + ScreenUtils.dpToPx(frameMargin + flagInset));
                    btnPlayer.setSelected(false);
                }
            }
        }, 100);
    }

    /**
     * Full screen is applied before super.onCreate and again on every onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ScreenUtils.setFullScreen(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (previewView != null) {
            previewView.releaseGl();
            previewView = null;
        }
        if (thumbnails != null) {
            // Recycling happens under the list's lock, and bitmaps that are already recycled are
            // skipped.
            synchronized (thumbnails) {
                for (Bitmap bmp : thumbnails) {
                    if (bmp.isRecycled()) {
                        continue;
                    }
                    bmp.recycle();
                }
                thumbnails.clear();
            }
            System.gc();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenUtils.setFullScreen(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_crop;
    }

    /**
     * Applies a preset length (microseconds) as a range that starts at 0 and locks both flags;
     * lengths other than 5, 10 or 15 s leave every preset button unselected.
     */
    public static void selectClipDuration(VideoCropActivity activity,
        long duration) {
        // A clip shorter than the preset cannot be trimmed to it, so nothing changes.
        if (activity.videoDurationUs < duration) {
            return;
        }
        activity.pauseVideo();
        activity.cutLeftFlag.setEnabled(false);
        activity.cutRightFlag.setEnabled(false);
        activity.btn5Second.setSelected(false);
        activity.btn10Second.setSelected(false);
        activity.btn15Second.setSelected(false);
        activity.btnFree.setSelected(false);
        // 5 * 1000000 is int arithmetic within range and is widened to long for the comparison.
        if (duration == 5 * 1000000) {
            activity.btn5Second.setSelected(true);
        } else if (duration == 10 * 1000000) {
            activity.btn10Second.setSelected(true);
        } else if (duration == 15 * 1000000) {
            activity.btn15Second.setSelected(true);
        }
        // The left flag goes back to the timeline start and the play marker to frameMargin +
        // flagInset dp.
        RelativeLayout.LayoutParams leftParmas =
            (RelativeLayout.LayoutParams) activity.cutLeftFlag
                .getLayoutParams();
        leftParmas.leftMargin =
            ScreenUtils.dpToPx(activity.frameMargin);
        activity.cutLeftFlag.setLayoutParams(leftParmas);
        activity.playFlag.setX(leftParmas.leftMargin
            + ScreenUtils.dpToPx(activity.flagInset));
        RelativeLayout.LayoutParams rightParmas = (RelativeLayout.LayoutParams)
            activity.cutRightFlag.getLayoutParams();
        // Right flag position: duration fraction times timelineWidth plus 35 dp. For a 20 s video,
        // a 5 s preset and a 1000 px timeline at 1 px/dp this gives 250 + 35 = 285.
        float cutRight = (float) duration * activity.timelineWidth
            / activity.videoDurationUs
            + ScreenUtils.dpToPx(activity.frameMargin + activity.flagInset
            + activity.flagGap);
        // The flag is placed through its right margin, measured from the screen's right edge less
        // flagInset; in the example this is screenWidth - 295.
        int cropRight = (int)(ScreenUtils.getScreenWidth() - cutRight - ScreenUtils.dpToPx(activity.flagInset));
        rightParmas.rightMargin = cropRight;
        activity.cutRightFlag.setLayoutParams(rightParmas);
        activity.startTime = 0;
        // endTime is mapped back from the flag's pixel position: (285 - 35) / 1000 * 20 s = 5 s,
        // so float rounding may make it differ slightly from the preset.
        activity.endTime = (long)((cutRight - ScreenUtils.dpToPx(
            activity.frameMargin + activity.flagInset + activity.flagGap))
            / activity.timelineWidth * activity.videoDurationUs);
        // Seeking to 0 shows the first frame of the new selection; a player not yet made starts
        // there itself.
        if (activity.videoPlayer != null) {
            activity.videoPlayer.seekTo(activity.startTime, 0);
        }
        activity.updateDurationText();
    }

    /**
     * Creates the player on the shared pool; CropPlayerInitTask gets this activity to fill in its
     * state.
     */
    public static void initPlayer(VideoCropActivity activity) {
        // The loading indicator is cleared even when there is no previewView, in which case no
        // player is created.
        activity.setLoading(false);
        if (activity.previewView != null) {
            CropPlayerInitTask initTask = new CropPlayerInitTask(activity);
            ThreadPools.executor.execute(initTask);
        }
    }

    /**
     * Static wrapper so that helpers can restart playback of the selected range; it has no effect
     * while the player is already playing.
     */
    public static void resumeClip(VideoCropActivity activity) {
        activity.playVideo();
    }
}
