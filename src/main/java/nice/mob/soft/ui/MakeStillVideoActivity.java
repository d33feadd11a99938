/*
 * Turns one image file into a still video. initData decodes the bitmap. Each aspect or rotation
 * event then reruns updateOutput, which derives the output size, the bitmap-to-output matrix and
 * the on-screen preview from the same numbers. updateOutput needs the decode to have succeeded and
 * the preview container to have been laid out. Next hands the activity to StillVideoExportTask.
 */
package nice.mob.soft.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.task.Still15sClickListener;
import app.media.task.Still5sClickListener;
import app.media.task.Still10sClickListener;
import app.media.task.StillVideoExportTask;
import app.media.task.TopMarginRunnable;
import app.model.sticker.RotateEvent;
import app.model.sticker.RatioEvent;
import app.render.util.Rect4f;
import app.render.util.ThreadPools;
import app.ui.adapter.StillPagerAdapter;
import app.ui.base.BaseActivity;
import app.ui.controls.RatioFragment;
import app.ui.controls.RotationFragment;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Makes a video of one picture. The ratio page sets the video's shape and the rotation page turns
 * the picture, which is fitted inside on white; the presets or the seek bar (0..100 of 15 s) set
 * its length, and Next encodes it (StillVideoExportTask) and opens the editor.
 */
public class MakeStillVideoActivity extends BaseActivity {

    /** The short side of the video, in px. */
    public static final int SHORT_SIDE = 720;

    public View topBar;
    public View previewContainer;
    public ImageView previewImage;
    public Button ratioTabButton;
    public Button rotationTabButton;
    public ViewPager viewPager;
    public Button btn5Second;
    public Button btn10Second;
    public Button btn15Second;
    public SeekBar seekBar;

    /**
     * Decoded in initData. It stays null if the file cannot be decoded, and in that case the
     * activity finishes.
     */
    public Bitmap stillBitmap;
    /**
     * Maps bitmap pixels to output-video pixels. Each updateOutput rebuilds it from scratch,
     * because setRotate replaces any earlier transform.
     */
    public Matrix bitmapMatrix = new Matrix();
    /** The picture's rotation in degrees, a multiple of 90. */
    public int rotation;
    /** Width over height of the video; 9:16 is the ratio page's first choice. */
    public float targetAspect = 9f / 16f;
    public int outputWidth;
    public int outputHeight;

    @Override
    public int getLayoutId() {
        return R.layout.activity_make_still_video;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ScreenUtils.setFullScreen(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        topBar = findViewById(R.id.top_bar);
        // Posted so the runnable runs after the bar is attached to the window, not during
        // initViews.
        topBar.post(new TopMarginRunnable(this, topBar));
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        previewContainer = findViewById(R.id.container_preview);
        previewImage = findViewById(R.id.image_preview);

        ratioTabButton = findViewById(R.id.btn_tab_ratio);
        rotationTabButton = findViewById(R.id.btn_tab_rotation);
        ratioTabButton.setOnClickListener(this);
        rotationTabButton.setOnClickListener(this);
        viewPager = findViewById(R.id.view_pager);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new RatioFragment());
        fragments.add(new RotationFragment());
        viewPager.setAdapter(new StillPagerAdapter(getSupportFragmentManager(), fragments,
                Arrays.asList(getString(R.string.tab_ratio), getString(R.string.tab_rotation))));
        // Goes through the same click path as a tap, so the ratio tab starts selected and shown.
        onViewClick(R.id.btn_tab_ratio);

        btn5Second = findViewById(R.id.btn_5_second);
        btn10Second = findViewById(R.id.btn_10_second);
        btn15Second = findViewById(R.id.btn_15_second);
        seekBar = findViewById(R.id.seek_bar);
        btn5Second.setOnClickListener(new Still5sClickListener(this));
        btn10Second.setOnClickListener(new Still10sClickListener(this));
        btn15Second.setOnClickListener(new Still15sClickListener(this));
        // Fires the 5 s button's listener as a tap would, so 5 s is the starting length.
        btn5Second.performClick();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        stillBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("imagePath"));
        // A failed decode leaves null. Returning here keeps updateOutput from running without a
        // bitmap.
        if (stillBitmap == null) {
            finish();
            return;
        }
        // Deferred with post so that previewContainer has a size when updateOutput fits the
        // preview into it.
        previewContainer.post(new Runnable() {
            @Override
            public void run() {
                updateOutput();
            }
        });
    }

    /**
     * The video's size follows the ratio with a short side of 720 px; the picture, turned by the
     * rotation, is fitted and centred in it, and the preview shows the same scaled to the screen.
     */
    public final void updateOutput() {
        // The short side is fixed at 720 and the long side is rounded: 9:16 gives 720x1280, 16:9
        // gives 1280x720 and 3:4 gives 720x960. 1:1 is not below 1 and gives 720x720.
        if (targetAspect < 1) {
            outputWidth = SHORT_SIDE;
            outputHeight = Math.round(SHORT_SIDE / targetAspect);
        } else {
            outputHeight = SHORT_SIDE;
            outputWidth = Math.round(SHORT_SIDE * targetAspect);
        }
        // Rotating about the centre can push the bounds negative. mapRect measures the rotated
        // box, and the translate below moves its corner to the origin before scaling.
        bitmapMatrix.setRotate(rotation, stillBitmap.getWidth() / 2f, stillBitmap.getHeight() / 2f);
        RectF bounds = new RectF(0, 0, stillBitmap.getWidth(), stillBitmap.getHeight());
        bitmapMatrix.mapRect(bounds);
        // Fits rather than fills. A 1000x500 bitmap turned 90 degrees has 500x1000 bounds, so in
        // 720x1280 the scale is min(1.44, 1.28) = 1.28. That gives 640x1280, centred with 40 px on
        // each side.
        float scale = Math.min(outputWidth / bounds.width(), outputHeight / bounds.height());
        bitmapMatrix.postTranslate(-bounds.left, -bounds.top);
        bitmapMatrix.postScale(scale, scale);
        bitmapMatrix.postTranslate((outputWidth - bounds.width() * scale) / 2,
                (outputHeight - bounds.height() * scale) / 2);

        // The preview frame has the output's aspect and is centred in the container. A 1080x1500
        // container at 9:16 gets 843.75x1500 at x 118.125, cast to int below.
        Rect4f frame = ScreenUtils.fitSize(previewContainer.getWidth(), previewContainer.getHeight(), targetAspect);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewImage.getLayoutParams();
        params.width = (int) frame.width;
        params.height = (int) frame.height;
        params.leftMargin = (int) frame.x;
        params.topMargin = (int) frame.y;
        previewImage.setLayoutParams(params);
        previewImage.setBackgroundColor(Color.WHITE);
        previewImage.setImageBitmap(stillBitmap);
        // Copies the output matrix and scales it by frame width over output width, 843.75 / 720 =
        // 1.171875 in that example. One factor serves both axes because the frame and the output
        // share an aspect, up to rounding.
        Matrix previewMatrix = new Matrix(bitmapMatrix);
        previewMatrix.postScale(frame.width / outputWidth, frame.width / outputWidth);
        previewImage.setImageMatrix(previewMatrix);
    }

    /** The ratio page's codes: 1:1 is 1, 9:16 is 2, 16:9 is 3, 3:4 is 4 and 4:3 is 5. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RatioEvent event) {
        // The index is the code minus one, so code 2 picks 9f / 16f. A code outside 1..5 throws
        // ArrayIndexOutOfBoundsException.
        float[] aspects = {1f, 9f / 16f, 16f / 9f, 3f / 4f, 4f / 3f};
        targetAspect = aspects[event.ratio - 1];
        updateOutput();
    }

    /** The rotation page sends 270 (left) or 90 (right). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RotateEvent event) {
        // The remainder keeps the angle in 0..359 for these positive steps: 270 then 270 gives 540
        // % 360 = 180, and 90 then 270 returns to 0.
        rotation = (rotation + event.degrees) % 360;
        updateOutput();
    }

    @Override
    public void onViewClick(int viewId) {
        if (viewId == R.id.btn_back) {
            onBackPressed();
        } else if (viewId == R.id.btn_next) {
            setLoading(false);
            ThreadPools.execute(new StillVideoExportTask(this));
        } else if (viewId == R.id.btn_tab_ratio || viewId == R.id.btn_tab_rotation) {
            // Page 0 is the ratio page and page 1 the rotation page, the order in which initViews
            // added the fragments.
            boolean ratio = viewId == R.id.btn_tab_ratio;
            ratioTabButton.setSelected(ratio);
            rotationTabButton.setSelected(!ratio);
            viewPager.setCurrentItem(ratio ? 0 : 1);
        }
    }
}
