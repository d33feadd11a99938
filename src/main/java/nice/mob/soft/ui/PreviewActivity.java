/*
 * Plays back an edited video inside a GL surface with sticker overlays, then renders it to an MP4
 * file on a worker thread and offers save, share and return-home actions. initViews reads the
 * intent extras, picks the export size, lays out the preview view, the sticker layer over it and a
 * larger attachment container, clones every queued sticker into both, and starts the preview 500
 * ms later. Playback callbacks choose the active effect filter and move the preview stickers in
 * step with the video. Save and share go through requestExport, which posts one of three EventBus
 * events; the handlers here either open the store or pause playback and call exportVideo.
 * exportVideo drives an EffectRenderer clock in a loop, frees its GL resources, and reports back
 * on the UI thread, where a non-null outputPath marks the video as saved for later clicks.
 */
package nice.mob.soft.ui;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DialogTitle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;
import app.util.ScreenUtils;
import co.musjoy.vidomix.pro.R;
import com.prilaren.nineties.jni.AudioMixer;
import com.prilaren.nineties.model.EffectProgressInfo;
import log.Log2;
import es.dmoral.toasty.Toasty;
import com.bumptech.glide.Glide;
import app.effect.manager.EffectProgressTracker;
import app.effect.manager.EffectTaskQueue;
import app.effect.manager.StoragePathHolder;
import app.effect.core.shader.EffectFilter;
import app.render.EffectRenderer;
import editor.video.core.render.InputSurfaceTask;
import app.render.decode.VideoDecoder;
import app.render.encode.AudioEncoder;
import app.render.encode.MediaEncoder;
import app.render.encode.Mp4Encoder;
import app.render.encode.VideoEncoder;
import app.render.gl.ExternalTextureDrawer;
import video.render.RenderSurfaceView;
import video.render.VideoPlayer;
import sticker.StickerView;
import app.sticker.StickerPath;
import app.render.util.FrameThreadPool;
import app.render.util.Rect4f;
import app.render.util.ThreadPools;
import app.item.sticker.ItemView;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.init.AppPrefs;
import app.model.sticker.BackToHomeEvent;
import app.model.sticker.StickerMeta;
import app.model.sticker.CreationSavedEvent;
import app.model.sticker.PreviewClosedEvent;
import app.model.sticker.StickerStyle;
import app.model.sticker.StickerTag;
import app.cache.StickerManager;
import app.cache.VipFilterManager;
import billing.Billing;
import app.media.task.DialogDismissListener;
import app.media.task.DismissToHomeListener;
import app.media.task.ExportProgressRunnable;
import app.media.task.StickerLayerSeekStartRunnable;
import app.media.task.PreviewInitTask;
import app.media.task.PreviewLayoutTask;
import app.media.task.AttachmentStickerLayerSeekStartRunnable;
import app.ui.base.BaseActivity;
import nice.mob.soft.bean.StickerBean;
import nice.mob.soft.resource.Music;
import nice.mob.soft.resource.Sound;
import nice.mob.soft.resource.player.SimplePlayer;
import nice.mob.soft.resource.player.SoundPlayer;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is both the player's listener and the renderer's listener; exportVideo passes
 * itself to the EffectRenderer, and the export loop casts renderListener back to PreviewActivity
 * to post progress, so that cast depends on this constructor argument.
 */
public class PreviewActivity extends BaseActivity implements VideoPlayer.VideoPlayerListener,
        EffectRenderer.RenderListener {
    public String videoPath;
    /**
     * Both come from the intent and default to 0. onPlaybackProgress compares effect ranges
     * against time minus startTime, and playback restarts from startTime when it ends.
     */
    public long startTime, endTime;
    /**
     * Rotation supplied by the intent, not read from the file; an odd multiple of 90 swaps the
     * video aspect, and the value is also handed to the renderer for export.
     */
    public int angle;
    /**
     * Output width divided by height; the intent default 0.5625 is 9:16. It picks the export size
     * and the fit rectangle on screen.
     */
    public float targetAspect;
    public int videoWidth;
    public int videoHeight;
    /**
     * Each use checks for null; onDestroy releases it and sets it to null, so later callbacks and
     * delayed runnables skip it.
     */
    public VideoPlayer player;
    public long playTime;
    public RenderSurfaceView previewView;
    public TextView loadingText;
    public ImageView loadingGif;
    public View exportLoadingView, cancelButton;
    public View shareButton, saveButton, homeButton;
    /**
     * Starts true so that the first resumePlayback, through startPlayback, actually starts the
     * player.
     */
    public boolean paused = true;
    public RelativeLayout playerContainer;
    public RelativeLayout attachmentContainer;
    public app.sticker.StickerView stickerLayer, attachmentStickerLayer;
    public RelativeLayout layer;
    public LinearLayout waterMarkContainer;
    public View waterMarkImage;
    /**
     * The export size starts square; initViews enlarges either the width or the height from
     * targetAspect, never both.
     */
    public int exportHeight = 720;
    public int exportWidth = 720;
    /**
     * Size of the sticker layer over the preview, equal to the preview view's size; the preview
     * sticker copies are scaled to it.
     */
    public int layerW, layerH;
    /**
     * Size of attachmentContainer, the full fit rectangle; the renderer uses that container as its
     * overlay, so the export sticker copies are scaled to this instead.
     */
    public int attachmentW, attachmentH;
    /**
     * -1 until a button sets it: 1 for save, 2 for share. Only the value 2 changes what happens
     * after a successful export.
     */
    public int exitAction = -1;
    /**
     * Written on the export thread and read on the UI thread. Set to the new file name at the
     * start of an export and back to null when it fails, so it is only non-null after a successful
     * export.
     */
    public String outputPath;

    /**
     * Runs 500 ms after initViews. It clears the loading state and hands PreviewInitTask to the
     * shared thread pool; with no preview view nothing starts.
     */
    public static void startPreview(PreviewActivity activity) {
        activity.setLoading(false);
        if (activity.previewView != null) {
            PreviewInitTask task = new PreviewInitTask(activity);
            ThreadPools.executor.execute(task);
        }
    }

    /**
     * Static entry point that only forwards to resumePlayback; since paused starts true, the first
     * call starts playback from playTime.
     */
    public static void startPlayback(PreviewActivity activity) {
        activity.resumePlayback();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_preview;
    }

    /**
     * Runs on the UI thread and expects videoPath in the intent; a missing or unreadable file
     * leaves canLaunchPreview false, so no preview or sticker layers are built.
     */
    @Override
    public void initViews() {
        videoPath = getIntent().getStringExtra("videoPath");
        startTime = getIntent().getLongExtra("startTime", 0);
        endTime = getIntent().getLongExtra("endTime", 0);
        angle = getIntent().getIntExtra("angle", 0);
        targetAspect = getIntent().getFloatExtra("targetAspect", 0.5625f);
        playTime = startTime;
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        playerContainer = findViewById(R.id.container_player);
        playerContainer.setOnClickListener(this);
        attachmentContainer = findViewById(R.id.container_attachment);
        layer = findViewById(R.id.layer_sticker);
        homeButton = findViewById(R.id.btn_home);
        homeButton.setOnClickListener(this);
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        exportLoadingView = findViewById(R.id.loading_export);
        loadingGif = findViewById(R.id.loading_gif);
        loadingText = findViewById(R.id.loading_text);
        Glide.with(this).load(R.drawable.anim_loading).into(loadingGif);
        String text = String.format(getString(R.string.label_export_progress), "0%");
        loadingText.setText(text);
        waterMarkImage = findViewById(R.id.image_water_mark);
        waterMarkContainer = findViewById(R.id.container_water_mark);
        waterMarkContainer.setOnClickListener(this);

        // A landscape aspect widens the export and a portrait one makes it taller; between 0.9 and
        // 1.1 both stay 720. For example 4:3 gives 960x720, 16:9 gives 1280x720, 1.5 gives
        // 1080x720, and 0.8 gives 720x900.
        if (targetAspect > 1.1) { // width > height
            if (targetAspect == 1.3333334f) {
                exportWidth = 960;
            } else if (targetAspect == 1.7777778f) {
                exportWidth = 1280;
            } else {
                exportWidth = (int) (720 * targetAspect);
            }
        } else if (targetAspect < 0.9) { // width < height
            if (targetAspect == 0.75f) {
                exportHeight = 960;
            } else if (targetAspect == 0.5625f) {
                exportHeight = 1280;
            } else {
                exportHeight = (int) (720 / targetAspect);
            }
        }
        Log2.error(exportWidth + "/" + exportHeight + "/" + targetAspect);

        boolean canLaunchPreview = false;

        // If the file is absent, or the retriever returns no width or height, every sizing step
        // below is skipped and the views keep their layout sizes.
        if (new File(videoPath).exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String rotationValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            ScreenUtils.closeQuietly(retriever);

            if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                int rotationAngle = 0;
                if (!TextUtils.isEmpty(rotationValue)) {
                    // A non-numeric rotation would throw NumberFormatException here; it is not
                    // caught in this method.
                    rotationAngle = Integer.parseInt(rotationValue);
                }
                // A quarter-turn rotation swaps the stored sides so videoWidth and videoHeight
                // describe the frame as shown: a 1920x1080 stream tagged 90 becomes 1080x1920.
                if (rotationAngle == 90 || rotationAngle == 270) {
                    videoWidth = Integer.parseInt(height);
                    videoHeight = Integer.parseInt(width);
                } else {
                    videoWidth = Integer.parseInt(width);
                    videoHeight = Integer.parseInt(height);
                }
                // An existing preview view is reused rather than rebuilt; it is added to
                // playerContainer before any layout params are read from it.
                if (previewView == null) {
                    previewView = new RenderSurfaceView(this);
                }
                playerContainer.addView(previewView);
                attachmentContainer.bringChildToFront(waterMarkImage);
                canLaunchPreview = true;
                float screenHeight = ScreenUtils.getScreenHeight();
                float screenWidth = ScreenUtils.getScreenWidth();
                double videoAspect;
                videoAspect = 1. * videoWidth / videoHeight;
                // This uses the "angle" field from the intent, not the rotation value read
                // from metadata above. An odd multiple of 90 inverts the aspect, so 16:9 becomes
                // 9:16.
                if (this.angle % 180 != 0) {
                    videoAspect = 1. / videoAspect;
                }
                // fitRect is derived from the screen size and targetAspect, and scaledRect from
                // fitRect and the video's aspect; scaledRect sets the preview view's margins and
                // size, while fitRect later sizes attachmentContainer.
                Rect4f fitRect = ScreenUtils.fitSize(screenWidth, screenHeight, targetAspect);
                Rect4f scaledRect = ScreenUtils.toRect(fitRect, (float) videoAspect);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                params.leftMargin = (int) scaledRect.x;
                params.topMargin = (int) scaledRect.y;
                params.width = (int) scaledRect.width;
                params.height = (int) scaledRect.height;

                // This is a second layout pass. Only the height is reduced, by the bottom bar size.
                // The first pass's rectangle is overwritten here.
                float bottomBarHeight = getResources().getDimension(R.dimen.preview_bottom_bar_size);
                screenHeight = ScreenUtils.getScreenHeight() - bottomBarHeight;
                screenWidth = ScreenUtils.getScreenWidth();
                videoAspect = 1. * videoWidth / videoHeight;
                if (this.angle % 180 != 0) {
                    videoAspect = 1. / videoAspect;
                }
                fitRect = ScreenUtils.fitSize(screenWidth, screenHeight, targetAspect);
                scaledRect = ScreenUtils.toRect(fitRect, (float) videoAspect);
                params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                // sizeUnchanged is true only when the size held by the view already equals the new
                // rectangle. Only then is a frame pushed at once, below, instead of waiting for a
                // layout change.
                boolean sizeUnchanged = params.width == (int) scaledRect.width &&
                        params.height == (int) scaledRect.height;
                params.leftMargin = (int) scaledRect.x;
                params.topMargin = (int) scaledRect.y;
                params.width = (int) scaledRect.width;
                params.height = (int) scaledRect.height;
                previewView.setLayoutParams(params);
                // The sticker layer takes exactly the preview's rectangle so the preview stickers
                // line up with the video; its size is kept in layerW and layerH for scaling.
                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) layer.getLayoutParams();
                params2.width = params.width;
                params2.height = params.height;
                params2.leftMargin = params.leftMargin;
                params2.topMargin = params.topMargin;
                layer.setLayoutParams(params2);
                layerW = params2.width;
                layerH = params2.height;

                // The watermark container stays hidden until PreviewLayoutTask runs after the
                // pending layout pass, with the final preview params.
                waterMarkContainer.setVisibility(View.INVISIBLE);
                waterMarkContainer.post(new PreviewLayoutTask(this, params));
                // attachmentContainer gets the whole fit rectangle, not the video rectangle, so
                // the exported overlay spans the full output frame.
                FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams)
                        attachmentContainer.getLayoutParams();
                params3.width = (int) fitRect.width;
                params3.height = (int) fitRect.height;
                attachmentContainer.setLayoutParams(params3);
                attachmentW = params3.width;
                attachmentH = params3.height;
                if (sizeUnchanged && previewView != null && player != null) {
                    previewView.onFrameAvailable(player.decoder.surfaceTexture);
                }

                if (player != null) {
                    // Keeps the player's output in step with the new on-screen rectangle when a
                    // player already exists.
                    player.setSize((int) scaledRect.width, (int) scaledRect.height);
                }

                // Each queued sticker path is cloned twice, once for the preview layer and once
                // for the export layer, each with its own new StickerView and ItemView holding the
                // same sticker data.
                List<StickerPath> stickerPathList = EffectTaskQueue.instance.getTasks();
                if (stickerPathList != null && stickerPathList.size() > 0) {
                    stickerLayer = new app.sticker.StickerView(this);
                    // ow and oh are the size the queued sticker positions were laid out against.
                    // Positions and sizes scale by layer size over this size: with ow 720 and
                    // layerW 360, a sticker 200 wide at x 100 becomes 100 wide at x 50.
                    int ow = EffectTaskQueue.instance.outputWidth;
                    int oh = EffectTaskQueue.instance.outputHeight;
                    List<StickerPath> paths = new ArrayList<>();
                    for (StickerPath path : stickerPathList) {
                        Log2.error(path.toString());
                        StickerPath newPath = path.copyScaled(layerW, layerH);
                        ItemView sticker = (ItemView) path.stickerLayout.getContentView();
                        StickerView copy = new StickerView(this);
                        stickerLayer.addView(copy);
                        copy.interactionMode = path.stickerLayout.interactionMode;
                        ViewGroup.LayoutParams lp = copy.getLayoutParams();
                        lp.width = (int) (path.stickerLayout.getWidth() * layerW * 1f / ow);
                        lp = copy.getLayoutParams();
                        lp.height = (int) (path.stickerLayout.getHeight() * layerH * 1f / oh);
                        copy.setX(path.stickerLayout.getX() * layerW / ow);
                        copy.setY(path.stickerLayout.getY() * layerH / oh);
                        // The copies carry no border or handle icons and start invisible.
                        copy.setShowBorderAndIcon(false);
                        ItemView newSticker = new ItemView(this);
                        copy.setContent(newSticker);
                        newSticker.setData(sticker.getSticker(), true);
                        newPath.stickerLayout = copy;
                        copy.setVisibility(View.INVISIBLE);
                        paths.add(newPath);
                    }
                    // The scaled paths, each now pointing at its new copy, replace the layer's
                    // path list; the layer fills and centers in the sticker frame.
                    stickerLayer.setStickerPath(paths);
                    RelativeLayout.LayoutParams lp =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    stickerLayer.setLayoutParams(lp);
                    layer.addView(stickerLayer);
                    // The seek is posted so it runs after the new layer has been laid out.
                    stickerLayer.post(new StickerLayerSeekStartRunnable(this));

                    // Same cloning as above but scaled to attachmentW and attachmentH; this layer
                    // is handed to the renderer for export and is the one hasLockedContent
                    // inspects.
                    attachmentStickerLayer = new app.sticker.StickerView(this);
                    paths = new ArrayList<>();
                    Log2.error(attachmentW + ":" + attachmentH);
                    for (StickerPath path : stickerPathList) {
                        StickerPath newPath = path.copyScaled(attachmentW, attachmentH);
                        ItemView sticker = (ItemView) path.stickerLayout.getContentView();
                        StickerView copy = new StickerView(this);
                        attachmentStickerLayer.addView(copy);
                        copy.interactionMode = path.stickerLayout.interactionMode;
                        ViewGroup.LayoutParams lp2 = copy.getLayoutParams();
                        lp2.width = (int) (path.stickerLayout.getWidth() * attachmentW * 1f / ow);
                        lp2 = copy.getLayoutParams();
                        lp2.height = (int) (path.stickerLayout.getHeight() * attachmentH * 1f / oh);
                        copy.setX(path.stickerLayout.getX() * attachmentW / ow);
                        copy.setY(path.stickerLayout.getY() * attachmentH / oh);
                        copy.setShowBorderAndIcon(false);
                        ItemView newSticker = new ItemView(this);
                        copy.setContent(newSticker);
                        newSticker.setData(sticker.getSticker(), true);
                        newPath.stickerLayout = copy;
                        copy.setVisibility(View.INVISIBLE);
                        paths.add(newPath);
                    }
                    attachmentStickerLayer.setStickerPath(paths);
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    attachmentStickerLayer.setLayoutParams(lp);
                    attachmentContainer.addView(attachmentStickerLayer);
                    attachmentStickerLayer.post(new AttachmentStickerLayerSeekStartRunnable(this));
                }
            }
        }
        // The 500 ms delay lets the layout changes above take effect before PreviewInitTask
        // starts.
        if (canLaunchPreview) {
            cancelButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPreview(PreviewActivity.this);
                }
            }, 500);
        }
    }

    /**
     * Does nothing without a player. Showing exportLoadingView is what makes isExporting true,
     * which blocks the buttons and back key until the result runnable hides it again.
     */
    public final void exportVideo() {
        if (player == null) {
            return;
        }
        exportLoadingView.setVisibility(View.VISIBLE);
        // The renderer gets the export size, the trim range and the rotation, and draws
        // attachmentContainer, plus the export sticker layer when one exists, over the video.
        final EffectRenderer renderer = new EffectRenderer(
                player, videoPath, exportWidth, exportHeight, targetAspect,
                angle, startTime, endTime, PreviewActivity.this);
        renderer.overlayView = attachmentContainer;
        if (attachmentStickerLayer != null) {
            renderer.stickerView = attachmentStickerLayer;
        }
        // Runs on FrameThreadPool: set up the muxer and encoders, create the encoder surface on
        // the preview's render thread, step the export clock, release GL resources, then report on
        // the UI thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // outputPath is assigned before any step can fail, and cleared again below when
                // the export fails, so that a later save makes it anew.
                outputPath = StoragePathHolder.getInstance()
                        .ensureDirectory() + "VidoMix_" + System.currentTimeMillis() + ".mp4";
                boolean successful = false;
                boolean prepared = false;
                boolean setupFailed = false;
                VideoEncoder videoEncoder = null;
                try {
                    Mp4Encoder muxer = renderer.muxer = new Mp4Encoder(outputPath);
                    // The renderer adopts whatever width and height the video encoder reports, so
                    // the drawing size follows the encoder from here on.
                    videoEncoder = new VideoEncoder(renderer.outputWidth, renderer.outputHeight, 40, muxer);
                    renderer.muxer.videoEncoder = videoEncoder;
                    renderer.outputWidth = videoEncoder.width;
                    renderer.outputHeight = videoEncoder.height;
                    // An audio encoder is only created when the mixer holds at least one track;
                    // otherwise the export has video only.
                    if (renderer.audioMixer != null && renderer.audioMixer.getAudioCount() > 0) {
                        renderer.audioMixer.prepare(0L);
                        renderer.muxer.audioEncoder = new AudioEncoder(renderer.muxer);
                    }
                } catch (Exception e) {
                    setupFailed = true;
                }
                // Which object exists tells which step threw: no muxer means the muxer failed, no
                // video encoder means that failed, otherwise the audio step failed and the video
                // encoder is released first.
                if (setupFailed) {
                    if (renderer.muxer == null) {
                        Log2.error("create Muxer failed");
                    } else {
                        if (videoEncoder == null) {
                            Log2.error("create video encoder failed");
                        } else {
                            videoEncoder.release();
                            Log2.error("create audio encoder failed");
                        }
                        renderer.muxer.stop(false);
                        renderer.muxer = null;
                    }
                } else {
                    // the encoder input surface is created on the preview's render thread
                    CountDownLatch latch = new CountDownLatch(1);
                    Handler handler = renderer.videoPlayer.previewView.handler;
                    if (handler != null) {
                        handler.post(new InputSurfaceTask(renderer, latch));
                    } else {
                        latch.countDown();
                    }
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A null glRenderer after the task means the surface could not be created; the
                    // decoder is restarted on the player's texture and the player reset so the
                    // preview keeps running.
                    if (renderer.glRenderer == null) {
                        VideoPlayer videoPlayer = renderer.videoPlayer;
                        if (videoPlayer != null) {
                            VideoDecoder decoder = videoPlayer.decoder;
                            if (decoder != null) {
                                decoder.startDecoder(videoPlayer.oesTextureId, videoPlayer);
                                renderer.videoPlayer.reset();
                            }
                        }
                        Log2.error("create encoderInputSurface failed");
                        renderer.muxer.stop(false);
                        renderer.muxer = null;
                    } else if (renderer.videoPlayer != null && renderer.videoPlayer.decoder != null) {
                        // duration is the trimmed length; the loop runs while the clock has not
                        // passed it.
                        renderer.duration = renderer.durationUs - renderer.startTimeUs;
                        prepared = true;
                    } else {
                        Log2.error("create encoderInputSurface failed");
                        if (renderer.muxer != null) {
                            renderer.muxer.stop(false);
                            renderer.muxer = null;
                        }
                    }
                }
                if (prepared) {
                    renderer.muxer.start(false);
                    AudioMixer audioMixer = renderer.audioMixer;
                    if (audioMixer != null) {
                        audioMixer.prepare(0L);
                    }
                    boolean exportFailed = false;
                    int sampleCount = 0;
                    // advance the export clock in 1 ms steps, feeding video frames and mixed audio
                    while (true) {
                        long currentTime = renderer.currentTime;
                        if (currentTime > renderer.duration) {
                            break;
                        }
                        VideoPlayer videoPlayer = renderer.videoPlayer;
                        if (videoPlayer == null) {
                            break;
                        }
                        VideoDecoder decoder = videoPlayer.decoder;
                        if (decoder == null) {
                            break;
                        }
                        // Video is fed only up to durationUs and until the stream ends; after that
                        // the loop keeps ticking just to feed audio.
                        long frameTime = decoder.presentationTimeUs;
                        if (frameTime <= renderer.durationUs && !decoder.endOfStream) {
                            try {
                                long progressTime = frameTime - renderer.startTimeUs;
                                if (progressTime < 0L) {
                                    // frames before the selected range are skipped
                                    try {
                                        decoder.decodeNextFrame();
                                    } catch (IllegalStateException e) {
                                        exportFailed = true;
                                    }
                                } else {
                                    renderer.frameTimeUs = progressTime;
                                    // A frame is only decoded once the clock has reached its
                                    // offset from the range start, so video never runs ahead of
                                    // the audio clock.
                                    if (progressTime <= currentTime) {
                                        try {
                                            // frameSemaphore is held for the decode so the render side
                                            // does not read a frame while it is being replaced. An
                                            // interrupt here is ignored and the decode still
                                            // proceeds.
                                            renderer.frameSemaphore.acquire();
                                        } catch (InterruptedException e) {
                                        }
                                        try {
                                            if (renderer.videoPlayer != null && renderer.videoPlayer.decoder != null) {
                                                renderer.videoPlayer.decoder.decodeNextFrame();
                                            }
                                            // Progress is posted every 15 decoded frames as
                                            // frameTimeUs over duration: 2,500,000 of 5,000,000
                                            // shows 0.5.
                                            if (++renderer.frameCount >= 15) {
                                                renderer.frameCount = 0;
                                                EffectRenderer.RenderListener listener = renderer.renderListener;
                                                float progress = (float) renderer.frameTimeUs / renderer.duration;
                                                PreviewActivity activity = (PreviewActivity) listener;
                                                activity.runOnUiThread(new ExportProgressRunnable(activity, progress));
                                            }
                                            renderer.frameSemaphore.release();
                                            try {
                                                // The 50 ms sleep after each decoded frame sets a
                                                // floor on export time: 150 frames take at least 7.5
                                                // seconds.
                                                Thread.sleep(50L);
                                            } catch (InterruptedException e) {
                                            }
                                        } catch (IllegalStateException e) {
                                            exportFailed = true;
                                            renderer.frameSemaphore.release();
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                exportFailed = true;
                            }
                        }
                        AudioMixer mixer = renderer.audioMixer;
                        if (mixer != null && mixer.getAudioCount() > 0) {
                            while (true) {
                                // 44.1 kHz, 4 bytes per sample frame
                                long sampleTime = sampleCount * 1000000L / 44100L;
                                if (sampleTime > renderer.currentTime) {
                                    break;
                                }
                                byte[] frame = renderer.audioMixer.readNextFrame(sampleTime);
                                if (frame != null && frame.length > 0) {
                                    sampleCount += frame.length / 4;
                                    MediaEncoder audioEncoder = renderer.muxer.audioEncoder;
                                    int length = frame.length;
                                    // sampleCount was already advanced, so skipping a frame here
                                    // still moves sampleTime forward and the inner loop still
                                    // ends.
                                    if (audioEncoder.endOfStream || audioEncoder.released) {
                                        continue;
                                    }
                                    // Waits up to 10,000 for an input buffer; without one the
                                    // frame is dropped, though its samples are already counted.
                                    int inputIndex = audioEncoder.codec.dequeueInputBuffer(10000L);
                                    if (inputIndex >= 0) {
                                        ByteBuffer buffer = audioEncoder.codec.getInputBuffers()[inputIndex];
                                        ((Buffer) buffer).clear();
                                        buffer.put(frame);
                                        audioEncoder.codec.queueInputBuffer(inputIndex, 0, length, sampleTime, 0);
                                        audioEncoder.drain();
                                    }
                                } else {
                                    // A null or empty frame ends audio for this tick; the next
                                    // tick asks again from the same sampleTime.
                                    break;
                                }
                            }
                        }
                        renderer.currentTime += 1000L;
                    }
                    try {
                        // The muxer is stopped 600 ms after the clock passes the end.
                        Thread.sleep(600L);
                    } catch (InterruptedException e) {
                    }
                    // The muxer is stopped and cleared under encoderLock, so code holding that lock
                    // never sees a half-stopped muxer.
                    synchronized (renderer.encoderLock) {
                        renderer.muxer.stop(true);
                        renderer.muxer = null;
                    }
                    // The decoder's frame listener is pointed back at the player and decoding
                    // restarted, so preview playback can resume once the export is over.
                    VideoPlayer videoPlayer = renderer.videoPlayer;
                    if (videoPlayer != null) {
                        VideoDecoder decoder = videoPlayer.decoder;
                        if (decoder != null) {
                            decoder.frameListener = videoPlayer;
                            decoder.startDecoder(videoPlayer.oesTextureId, videoPlayer);
                            renderer.videoPlayer.reset();
                        }
                    }
                    // Every export buffer, surface, filter and the renderer are released and set
                    // to null under releaseLock.
                    synchronized (renderer.releaseLock) {
                        if (renderer.inputTexture != null) {
                            renderer.inputTexture.release();
                            renderer.inputTexture = null;
                        }
                        if (renderer.outputSurface != null) {
                            renderer.outputSurface.release();
                            renderer.outputSurface = null;
                        }
                        if (renderer.videoBuffer != null) {
                            renderer.videoBuffer.release();
                            renderer.videoBuffer = null;
                        }
                        if (renderer.overlayBuffer != null) {
                            renderer.overlayBuffer.release();
                            renderer.overlayBuffer = null;
                        }
                        if (renderer.stickerBuffer != null) {
                            renderer.stickerBuffer.release();
                            renderer.stickerBuffer = null;
                        }
                        if (renderer.filterBuffer != null) {
                            renderer.filterBuffer.release();
                            renderer.filterBuffer = null;
                        }
                        if (renderer.externalTextureDrawer != null) {
                            // The program id is kept in a static on ExternalTextureDrawer. Resetting it to
                            // -1 marks it deleted for every user of that class.
                            int programId = ExternalTextureDrawer.program;
                            if (programId != -1) {
                                GLES20.glDeleteProgram(programId);
                                ExternalTextureDrawer.program = -1;
                            }
                            renderer.externalTextureDrawer = null;
                        }
                        if (renderer.filterCache != null) {
                            for (EffectFilter filter : renderer.filterCache.values()) {
                                filter.release();
                            }
                            renderer.filterCache.clear();
                        }
                        if (renderer.glRenderer != null) {
                            renderer.glRenderer.release();
                            renderer.glRenderer = null;
                        }
                        Handler handler = renderer.videoPlayer.previewView.handler;
                        if (handler != null) {
                            // A render message is sent to the preview's render thread after the
                            // export's resources are freed, so the preview draws in its own surface.
                            handler.sendMessage(handler.obtainMessage(RenderSurfaceView.RenderHandler.MSG_RENDER));
                        }
                    }
                    // exportFailed is only logged; it still clears outputPath below through
                    // successful.
                    if (exportFailed) {
                        Log2.error("mayPopupOnExportVideoFailed.");
                    }
                    successful = !exportFailed;
                } else {
                    Log2.error("mayPopupOnCreateEncoderFailed.");
                }
                if (!successful) {
                    outputPath = null;
                }
                // The result goes to the UI thread via the cancel button's handler, 100 ms later.
                if (cancelButton != null) {
                    final boolean saved = successful;
                    cancelButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only a saved file gets the media scan broadcast, so the gallery
                            // lists it. The first ever save shows a one-time hint dialog and sets
                            // the preference; later saves show a toast.
                            if (saved) {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(new File(outputPath)));
                                sendBroadcast(intent);
                                if (!AppPrefs.isNotFirstSave()) {
                                    ScreenUtils.putPref("KEY_NOT_FIRST_SAVE", Boolean.TRUE);
                                    PreviewActivity activity = PreviewActivity.this;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme_NoDim);
                                    View view = LayoutInflater.from(activity).inflate(R.layout.layout_save_hint, null);
                                    builder.setView(view);
                                    Button ok = view.findViewById(R.id.btn_i_know);
                                    Button viewButton = view.findViewById(R.id.btn_view);
                                    View cancel = view.findViewById(R.id.cancel);
                                    final AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    Window window = dialog.getWindow();
                                    if (window != null) {
                                        window.setBackgroundDrawableResource(android.R.color.transparent);
                                    }
                                    ScreenUtils.setFullScreen(dialog);
                                    cancel.setOnClickListener(new DialogDismissListener(activity, dialog));
                                    ok.setOnClickListener(new DialogDismissListener(activity, dialog));
                                    viewButton.setOnClickListener(new DismissToHomeListener(activity, dialog));
                                    dialog.show();
                                } else {
                                    String text = getString(R.string.hint_video_saved_to_my_creation);
                                    Toasty.info(getApplicationContext(), text, Toast.LENGTH_SHORT, true).show();
                                }
                                // Posted on every successful save, whichever hint was shown.
                                EventBus.getDefault().post(new CreationSavedEvent());
                                //一键分享视频
                                if (exitAction == 2) {
                                    sharePending = true;
                                    ScreenUtils.shareVideo(PreviewActivity.this, outputPath);
                                }
                                // Only after a successful save are the export layer's animations
                                // stopped.
                                if (attachmentStickerLayer != null) {
                                    attachmentStickerLayer.stopAllAnimation();
                                    System.gc();
                                }
                            }
                            // Hiding the loading view on both outcomes ends isExporting, and
                            // playback resumes from playTime since pausePlayback ran before the
                            // export.
                            if (exportLoadingView != null) {
                                exportLoadingView.setVisibility(View.GONE);
                            }
                            resumePlayback();
                        }
                    }, 100);
                }
            }
        };
        FrameThreadPool.executor.execute(task);
    }

    /**
     * Home, share and back treat the video as saved only when outputPath is non-empty and the file
     * still exists; save checks the path alone.
     */
    @Override
    public void onViewClick(int id) {
        switch (id) {
            case R.id.btn_cancel:
                onBackPressed();
                break;
            case R.id.btn_home:
                if (isExporting()) {
                    return;
                }
                // Unsaved: the dialog's decline button goes home; saved: go home at once.
                boolean alreadySaved = !TextUtils.isEmpty(outputPath) && new File(outputPath).exists();
                if (!alreadySaved) {
                    showExitDialog(true);
                } else {
                    EventBus.getDefault().post(new BackToHomeEvent());
                }
                break;
            case R.id.btn_save:
                // A non-empty outputPath is a saved video; a failed export leaves none.
                if (!TextUtils.isEmpty(outputPath)) {
                    String text = getString(R.string.hint_video_saved_to_my_creation);
                    Toasty.info(getApplicationContext(), text, Toast.LENGTH_SHORT, true).show();
                    return;
                }
                if (isExporting()) {
                    return;
                }
                // Save and share both pause the preview and go through requestExport, which may
                // stop at a dialog before any export starts.
                exitAction = 1;
                pausePlayback();
                requestExport();
                break;
            case R.id.btn_share:
                if (isExporting()) {
                    return;
                }
                // An existing file is shared again without a new export.
                alreadySaved = !TextUtils.isEmpty(outputPath) && new File(outputPath).exists();
                if (!alreadySaved) {
                    exitAction = 2;
                    pausePlayback();
                    requestExport();
                } else {
                    ScreenUtils.shareVideo(this, outputPath);
                }
                break;
            // waterMarkImage is brought to the front inside attachmentContainer, the overlay the
            // renderer draws, and this tap hides it and its container; it is ignored during an
            // export.
            case R.id.container_water_mark:
                if (isExporting()) {
                    return;
                }
                waterMarkImage.setVisibility(View.GONE);
                waterMarkContainer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Export state lives only in this view's visibility: VISIBLE from exportVideo until the result
     * runnable sets it GONE.
     */
    public final boolean isExporting() {
        return exportLoadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Only true after a share started; from then on onPause and onResume also pause and resume
     * playback.
     */
    public boolean sharePending;

    @Override
    public void onPause() {
        super.onPause();
        // Without a pending share, leaving the screen does not touch the paused flag or the
        // player.
        if (sharePending) {
            pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full screen is applied again on each resume, not only at creation.
        ScreenUtils.setFullScreen(this);
        if (sharePending) {
            resumePlayback();
        }
    }

    /**
     * This is a no-op when already paused. A playing player is stopped, to go on from there
     * later.
     */
    public final void pausePlayback() {
        if (!paused) {
            paused = true;
            if (player != null) {
                if (player.playing) {
                    // Clearing playing is how playback stops; playTime keeps the last reported
                    // position so resumePlayback continues from there.
                    player.playing = false;
                }
            }
            if (stickerLayer != null) {
                stickerLayer.stopAllAnimation();
            }
        }
    }

    /**
     * Playback restarts from startTime. The call is delayed 100 ms and skipped if the player has
     * been released or paused by then.
     */
    @Override
    public void onPlaybackEnded() {
        // playTime is reset too, so a later resumePlayback also starts at the beginning of the
        // range.
        playTime = startTime;
        cancelButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null && !paused) {
                    player.playRange(startTime, endTime);
                }
            }
        }, 100);
    }

    /**
     * This is a no-op when not paused. If the player is still playing, it is only stopped and
     * playRange is not called.
     */
    public final void resumePlayback() {
        if (paused) {
            paused = false;
            if (player != null) {
                if (player.playing) {
                    player.playing = false;
                } else {
                    // Plays from playTime, the last progress position or startTime, to the end of
                    // the range.
                    player.playRange(playTime, endTime);
                }
            }
            if (stickerLayer != null) {
                stickerLayer.startAllAnimation();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during an export; with a saved file it leaves normally, otherwise it
        // asks first with the quit variant.
        if (isExporting()) {
            return;
        }
        boolean alreadySaved = !TextUtils.isEmpty(outputPath) && new File(outputPath).exists();
        if (alreadySaved) {
            super.onBackPressed();
        } else {
            showExitDialog(false);
        }
    }

    /**
     * The preview flag picks the decline action. With preview true it posts BackToHomeEvent and
     * leaves the dialog open. With preview false it dismisses the dialog and finishes.
     */
    public final void showExitDialog(final boolean preview) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_simple_dialog, null);
        builder.setView(view);
        DialogTitle title = view.findViewById(R.id.simple_dialog_title);
        TextView message = view.findViewById(R.id.simple_dialog_message);
        Button cancel = view.findViewById(R.id.simple_button_decline);
        Button ok = view.findViewById(R.id.simple_button_ok);
        final AlertDialog dialog = builder.create();
        title.setText(R.string.label_hint);
        message.setText(R.string.hint_mix_video_not_save);
        cancel.setText(preview ? R.string.action_preview_make : R.string.action_quit);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preview) {
                    EventBus.getDefault().post(new BackToHomeEvent());
                } else {
                    dialog.dismiss();
                    finish();
                }
            }
        });
        // The save button only closes the dialog; it does not start an export.
        ok.setText(R.string.action_to_save);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Save and share come here first. An edit that holds locked content, while nothing is bought,
     * asks whether to buy it (StickerMeta: the store) or to save without it (StickerTag);
     * otherwise StickerStyle exports it as it is.
     */
    public final void requestExport() {
        // Buyers skip the lock check entirely; everyone else is asked only when hasLockedContent
        // finds something.
        if (Billing.isVip() || !hasLockedContent()) {
            EventBus.getDefault().post(new StickerStyle());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_simple_dialog, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        ((TextView) view.findViewById(R.id.simple_dialog_title)).setText(R.string.label_hint);
        ((TextView) view.findViewById(R.id.simple_dialog_message)).setText(R.string.hint_locked_content);
        Button remove = view.findViewById(R.id.simple_button_decline);
        remove.setText(R.string.action_remove_locked);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventBus.getDefault().post(new StickerTag());
            }
        });
        Button buy = view.findViewById(R.id.simple_button_ok);
        buy.setText(R.string.action_get);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventBus.getDefault().post(new StickerMeta());
            }
        });
        dialog.show();
    }

    /**
     * The same locks that onEvent(StickerTag) strips: VIP effects, music or sound of lock type 1,
     * and stickers whose first bean of that name has lock type 1.
     */
    public final boolean hasLockedContent() {
        // Checks effects, then music and sound, then stickers, returning at the first locked item.
        for (EffectProgressInfo info : EffectProgressTracker.instance.getActiveProgress()) {
            if (VipFilterManager.getInstance().isVipLocked(info.filterName)) {
                return true;
            }
        }
        Music music = SimplePlayer.instance().getMusic();
        Sound sound = SoundPlayer.instance().getSound();
        if ((music != null && music.getLockType() == 1) || (sound != null && sound.getLockType() == 1)) {
            return true;
        }
        // Only the export layer's paths are checked; they are cloned from the same queue as the
        // preview layer's.
        if (attachmentStickerLayer != null) {
            for (StickerPath path : attachmentStickerLayer.stickerPaths) {
                if (isStickerLocked(path.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches every list in the sticker cache; the first bean with that name decides, and a name
     * found nowhere counts as not locked.
     */
    public static boolean isStickerLocked(String name) {
        for (List<StickerBean> stickers : StickerManager.getInstance().stickers.values()) {
            for (StickerBean sticker : stickers) {
                if (sticker.getName().equals(name)) {
                    return sticker.getLockType() == 1;
                }
            }
        }
        return false;
    }

    @Override
    public void onPlaybackProgress(final long time) {
        // playTime is kept so a pause followed by resumePlayback continues from this point.
        playTime = time;
        //进度变化，切换滤镜
        EffectFilter curFilter = null;
        // Effect ranges are relative to the trim start and end-exclusive: with startTime 2,000 and
        // time 3,500 the offset is 1,500, which matches a range from 1,000 to 2,000 but not one
        // from 1,500 to 1,500. The first match wins, and the lock pairs with the removal in
        // onEvent(StickerTag).
        synchronized (this) {
            List<EffectProgressInfo> infoList = EffectProgressTracker.instance.getActiveProgress();
            for (EffectProgressInfo info : infoList) {
                if (info.startTime <= (time - startTime)
                        && (time - startTime) < info.endTime) {
                    curFilter = info.filter;
                    break;
                }
            }
        }
        // A null filter, meaning no range matched, is passed through as well; once the screen is
        // destroyed there is no player to pass it to.
        VideoPlayer current = player;
        if (current != null) {
            current.setFilter(curFilter);
        }
        // Sticker views are moved on the UI thread with the raw playback time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stickerLayer != null) {
                    stickerLayer.updateAtTime(time, false);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen is set before super.onCreate.
        ScreenUtils.setFullScreen(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The player and its two frame buffers are released, the preview's GL is freed, both
        // sticker layers stop animating, and PreviewClosedEvent is posted.
        super.onDestroy();
        if (player != null) {
            player.release();
            if (player.oesFrameBuffer != null) {
                player.oesFrameBuffer.release();
                player.oesFrameBuffer = null;
            }
            if (player.outputFrameBuffer != null) {
                player.outputFrameBuffer.release();
                player.outputFrameBuffer = null;
            }
            player = null;
        }
        if (previewView != null) {
            previewView.releaseGl();
            previewView = null;
        }
        if (stickerLayer != null) {
            stickerLayer.stopAllAnimation();
        }
        if (attachmentStickerLayer != null) {
            attachmentStickerLayer.stopAllAnimation();
        }
        EventBus.getDefault().post(new PreviewClosedEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StickerMeta meta) {
        // The locked-content dialog's buy button arrives here; the store dialog gets this class's
        // simple name.
        showStoreDialog(PreviewActivity.class.getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StickerStyle event) {
        pausePlayback();
        exportVideo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StickerTag tag) {
        List<EffectProgressInfo> infoList = EffectProgressTracker.instance.getActiveProgress();
        List<EffectProgressInfo> removeList = new ArrayList<>();
        for (EffectProgressInfo info : infoList) {
            boolean vipLocked = VipFilterManager.getInstance().isVipLocked(info.filterName);
            if (vipLocked) {
                removeList.add(info);
            }
        }
        if (removeList.size() > 0) {
            // Removal is under the same lock as the range search in onPlaybackProgress.
            synchronized (this) {
                infoList.removeAll(removeList);
            }
        }
        boolean removeLocked = false;
        Music music = SimplePlayer.instance().getMusic();
        if (music != null) {
            removeLocked = music.getLockType() == 1;
        }
        if (removeLocked) {
            // A locked music track is removed from the player's mix; the sound check below does
            // the same for sound.
            SimplePlayer.instance().removeMix(player);
        }
        removeLocked = false;
        Sound sound = SoundPlayer.instance().getSound();
        if (sound != null) {
            removeLocked = sound.getLockType() == 1;
        }
        if (removeLocked) {
            SoundPlayer.instance().removeMix(player);
        }
        if (stickerLayer != null) {
            stickerLayer.removeLockedPaths();
        }
        if (attachmentStickerLayer != null) {
            attachmentStickerLayer.removeLockedPaths();
        }
        pausePlayback();
        exportVideo();
    }

}
