/*
 * Plays one video full screen from the path in the EXTRA_VIDEO_PATH extra, with back and share
 * buttons, and start builds that intent. Playback begins in onStart and is suspended in onDestroy,
 * while completion and errors go to separate listeners.
 */
package nice.mob.soft.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import app.media.task.PlaybackCompletionListener;
import app.media.task.PlayerErrorListener;
import app.ui.base.BaseActivity;

public class LookActivity extends BaseActivity {

    public VideoView videoView;
    public String videoPath;
    public View backButton;
    public View shareButton;

    public static void start(Activity context, String videoPath) {
        Intent intent = new Intent();
        intent.setClass(context, LookActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", videoPath);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_look;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ScreenUtils.setFullScreen(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {

        videoPath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        // With no path the method returns before any view is bound, leaving videoView null;
        // onStart and onDestroy check for that.
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);

        videoView = findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.setOnCompletionListener(new PlaybackCompletionListener(this));
        videoView.setOnErrorListener(new PlayerErrorListener(this));
    }

    @Override
    public void onViewClick(int resId) {
        switch (resId) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.btn_share:
                ScreenUtils.shareVideo(this, videoPath);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // Suspending releases the player's resources.
            videoView.suspend();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreate, so playback starts on first show and starts again on return to the
        // screen if it is not already playing.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }
}
