/*
 * Runs a full-screen camera that either takes a photo or records a video, depending on the session
 * type set by the switch button. The take button goes through showCountdown, which re-posts itself
 * on the handler once per second until it reaches zero and then starts the capture. The same
 * button also cancels a running countdown or stops a recording. The flags photoTaken, recording
 * and countdownCancelled are shared between the click handler and the countdown to keep these
 * paths apart. Results arrive in CameraStateListener, which saves photos behind loadingDialog and
 * sends videos on to VideoCropActivity.
 */
package nice.mob.soft.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.musjoy.vidomix.pro.R;

import com.otaliastudios.cameraview.Audio;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.VideoQuality;

import app.init.AppPrefs;
import app.media.task.PickerConfirmListener;
import app.ui.base.BaseActivity;
import app.util.window.WindowInsetsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CameraActivity extends BaseActivity {

    public ImageView cancelButton;

    public ImageButton takeButton;
    public ImageButton stopVideoButton;
    public ImageButton switchTypeButton;
    public ImageButton flashButton;
    public ImageButton delayButton;
    public ImageButton voiceButton;
    public ImageButton toggleButton;

    public CameraView cameraView;
    public Chronometer chronometer;
    public TextView delayText;
    public View topLayout;

    /**
     * Set when a picture capture starts; while true, no new photo or recording can start and the
     * facing toggle does nothing.
     */
    public boolean photoTaken;
    /**
     * True from the start of a video capture until it is stopped; the take button reads it to
     * choose between stopping and starting.
     */
    public boolean recording;
    /**
     * Raised by the take button during a visible countdown; the next scheduled step sees it, hides
     * the number, clears the flag and ends the chain.
     */
    public boolean countdownCancelled;
    /**
     * Assigned and shown by CameraStateListener when a picture arrives, while the photo is saved
     * off the UI thread.
     */
    public Dialog loadingDialog;

    /**
     * Created along with the activity on the main thread, so countdown steps posted to it run on
     * the UI thread and may touch views.
     */
    public Handler handler = new Handler();


    @Override
    public int getLayoutId() {
        return R.layout.activity_camera;
    }

    @Override
    public void initViews() {

        topLayout = findViewById(R.id.topLayout);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        takeButton = findViewById(R.id.btn_take);
        switchTypeButton = findViewById(R.id.btn_switch_type);
        stopVideoButton = findViewById(R.id.btn_stop_video);
        takeButton.setOnClickListener(this);
        stopVideoButton.setOnClickListener(this);
        switchTypeButton.setOnClickListener(this);


        flashButton = findViewById(R.id.btn_operation_flash);
        delayButton = findViewById(R.id.btn_operation_delay);
        voiceButton = findViewById(R.id.btn_operation_voice);
        toggleButton = findViewById(R.id.btn_operation_toggle);
        flashButton.setOnClickListener(this);
        delayButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);

        CameraLogger.setLogLevel(CameraLogger.LEVEL_ERROR);
        cameraView = findViewById(R.id.camera);
        // Ties starting and stopping the camera to this activity's lifecycle.
        cameraView.setLifecycleOwner(this);
        cameraView.setVideoQuality(VideoQuality.MAX_1080P);
        cameraView.addCameraListener(new CameraStateListener(this));

        chronometer = findViewById(R.id.chronometer);
        // Stays hidden until a recording starts.
        chronometer.setVisibility(View.GONE);
        delayText = findViewById(R.id.delay);

        // Posted so it runs after the first layout pass, when the window insets and topLayout's
        // layout params are available; when the helper reports a top inset, topLayout's top margin
        // is set to it so the controls sit below that area.
        topLayout.post(new Runnable() {
            @Override
            public void run() {
                if (WindowInsetsHelper.getInstance().hasTopInset(getWindow())) {
                    int top = WindowInsetsHelper.getInstance().getTopInset(getWindow());
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) topLayout.getLayoutParams();
                    layoutParams.topMargin = top;
                    topLayout.setLayoutParams(layoutParams);
                }
            }
        });
    }


    @Override
    public void onViewClick(int resId) {

        switch (resId) {

            case R.id.btn_cancel:
                onBackPressed();
                break;

            case R.id.btn_operation_flash:
                // Only OFF and ON are used here: OFF goes to ON, and any other mode goes to OFF,
                // with the icon following.
                if (cameraView.getFlash() == Flash.OFF) {
                    cameraView.setFlash(Flash.ON);
                    flashButton.setImageResource(R.mipmap.ic_camera_flash_enable);
                } else {
                    flashButton.setImageResource(R.mipmap.ic_camera_flash_disable);
                    cameraView.setFlash(Flash.OFF);
                }
                break;

            case R.id.btn_operation_delay:
                // Builds a picker of whole seconds from 0 to 10; the eleven strings are shown in
                // place of the numeric values, so value n displays as n.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View delayView = LayoutInflater.from(this).inflate(R.layout.layout_delay, null);
                TextView unitText = delayView.findViewById(R.id.text_unit);
                NumberPicker timePicker = delayView.findViewById(R.id.time_picker);
                List<String> delays = new ArrayList<>();
                for (int i = 0; i < 11; i++) {
                    delays.add("" + i);
                }
                timePicker.setMinValue(0);
                timePicker.setMaxValue(delays.size() - 1);
                timePicker.setDisplayedValues(delays.toArray(new String[delays.size()]));
                // Blocking descendant focus keeps the picker's value from being edited by typing.
                timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                timePicker.setWrapSelectorWheel(true);
                unitText.setText("s");
                // use the inflated layout as the dialog's content view
                builder.setView(delayView);
                // A stored delay above -1 preselects that value; otherwise the picker stays at its
                // minimum, 0.
                if (AppPrefs.getCameraDelay() > -1) {
                    timePicker.setValue(AppPrefs.getCameraDelay());
                }
                final AlertDialog dialog = builder.create();
                // The OK button is handled by PickerConfirmListener, which receives the picker and
                // the dialog.
                delayView.findViewById(R.id.btn_ok).setOnClickListener(new PickerConfirmListener(this, timePicker, dialog));
                dialog.show();
                break;

            case R.id.btn_operation_voice:
                // ON turns audio off; any other state turns it on, with the icon following.
                if (cameraView.getAudio() == Audio.ON) {
                    cameraView.setAudio(Audio.OFF);
                    voiceButton.setImageResource(R.mipmap.ic_camera_voice_disable);
                } else {
                    cameraView.setAudio(Audio.ON);
                    voiceButton.setImageResource(R.mipmap.ic_camera_voice_enable);
                }
                break;

            case R.id.btn_operation_toggle:
                // Switching is ignored once a picture capture has started; an ordinal of 0 goes to
                // FRONT and 1 to BACK, and any other ordinal leaves facing unchanged.
                if (!photoTaken) {
                    // switch to the other facing
                    int facing = cameraView.getFacing().ordinal();
                    if (facing == 0) {
                        cameraView.setFacing(Facing.FRONT);
                    } else if (facing == 1) {
                        cameraView.setFacing(Facing.BACK);
                    }
                }
                break;

            case R.id.btn_take:
                // Branch order matters: a visible countdown is cancelled first, then an active
                // recording is stopped, and only then does a new capture start. With a stored
                // delay of 3 the capture follows three one-second steps; with -1 or lower,
                // showCountdown(0) captures at once.
                if (delayText.getVisibility() == View.VISIBLE) {
                    countdownCancelled = true;
                } else if (cameraView.getSessionType() == SessionType.VIDEO && recording) {
                    cameraView.stopCapturingVideo();
                    recording = false;
                } else if (AppPrefs.getCameraDelay() > -1) {
                    showCountdown(AppPrefs.getCameraDelay());
                } else {
                    showCountdown(0);
                }
                break;

            case R.id.btn_stop_video:
                // Restores the take and switch buttons, their labels and the top bar that were
                // hidden when recording started, then stops the capture so the file reaches
                // onVideoTaken.
                takeButton.setVisibility(View.VISIBLE);
                stopVideoButton.setVisibility(View.INVISIBLE);
                switchTypeButton.setVisibility(View.VISIBLE);
                findViewById(R.id.label_take).setVisibility(View.VISIBLE);
                findViewById(R.id.label_stop_video).setVisibility(View.INVISIBLE);
                findViewById(R.id.label_switch_type).setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                cameraView.stopCapturingVideo();
                recording = false;
                break;

            case R.id.btn_switch_type:
                // The icons swap so the small button shows the other mode and the big button shows
                // the current one.
                if (cameraView.getSessionType() == SessionType.VIDEO) {
                    switchTypeButton.setImageResource(R.mipmap.ic_camera_video_small);
                    cameraView.setSessionType(SessionType.PICTURE);
                    takeButton.setImageResource(R.mipmap.ic_camera_photo_big);
                } else {
                    switchTypeButton.setImageResource(R.mipmap.ic_camera_photo_small);
                    cameraView.setSessionType(SessionType.VIDEO);
                    takeButton.setImageResource(R.mipmap.ic_camera_video_big);
                }
                // takeButton animates from the switch button's position back to its own while
                // fading in over 800 ms; with the switch button at x=600 and the take button at
                // x=300, translationX runs from 300 to 0.
                float dx = switchTypeButton.getX() - takeButton.getX();
                ObjectAnimator alpha = ObjectAnimator.ofFloat(takeButton, "alpha", 0f, 1f);
                ObjectAnimator trans = ObjectAnimator.ofFloat(takeButton, "translationX", dx, 0f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(800);
                animatorSet.play(alpha).with(trans);
                animatorSet.start();
                break;

            default:
                break;
        }
    }

    /**
     * Each call with seconds above zero shows the number, animates it, plays a tick and posts the
     * next step with seconds-1 after 1000 ms. At zero it hides the number and starts the capture
     * for the current session type. For seconds=3 the steps are 3, 2 and 1, and the capture comes
     * about three seconds after the first call.
     */
    public final void showCountdown(final int seconds) {
        // Pending steps can still fire after the activity closes; the chain stops here.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Checked before the zero case, so a cancel pressed during the last second also prevents
        // the capture.
        if (countdownCancelled) {
            delayText.setVisibility(View.GONE);
            countdownCancelled = false;

            return;
        }

        if (seconds == 0) {
            delayText.setVisibility(View.GONE);
            if (cameraView.getSessionType() == SessionType.VIDEO) {

                // Nothing starts after a picture capture, and a second start while recording is
                // ignored.
                if (!photoTaken) {

                    if (!recording) {
                        recording = true;
                        String videoPath = (getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir())
                                .getAbsolutePath() + File.separator + "tmp.mp4";
                        // start capturing the video into the file
                        // Recording goes to a single fixed file, tmp.mp4, in the external cache,
                        // or the internal cache when that is unavailable, so each new recording
                        // overwrites the last.
                        cameraView.startCapturingVideo(new File(videoPath));

                        // The base is set to now so the display counts time since the recording
                        // began.
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                        chronometer.setVisibility(View.VISIBLE);
                        // While recording, only the stop button and its label stay visible among
                        // the capture controls, and the top bar is hidden.
                        stopVideoButton.setVisibility(View.VISIBLE);
                        takeButton.setVisibility(View.INVISIBLE);
                        switchTypeButton.setVisibility(View.INVISIBLE);
                        findViewById(R.id.label_stop_video).setVisibility(View.VISIBLE);
                        findViewById(R.id.label_take).setVisibility(View.INVISIBLE);
                        findViewById(R.id.label_switch_type).setVisibility(View.INVISIBLE);
                        topLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (!photoTaken) {
                    // Set before capturing so a repeated tap cannot request a second picture.
                    photoTaken = true;
                    cameraView.capturePicture();
                }
            }
            return;
        }

        delayText.setText(String.valueOf(seconds));
        delayText.setVisibility(View.VISIBLE);
        // The number grows from 2x to 5x while fading out over 900 ms, finishing before the next
        // step 1000 ms later.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("ScaleX", 2f, 5f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("ScaleY", 2f, 5f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                delayText,
                scaleX,
                scaleY,
                alpha
        );
        objectAnimator.setDuration(900);
        objectAnimator.start();
        // The tick is a raw resource played on the music stream; if no ringtone can be made for
        // it, the step goes on silently.
        Ringtone ringtone = RingtoneManager.getRingtone(
                this,
                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tick)
        );
        if (ringtone != null) {
            ringtone.setStreamType(AudioManager.STREAM_MUSIC);
            ringtone.play();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCountdown(seconds - 1);
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        // Releases the camera view's resources before the activity is torn down.
        cameraView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Granted only if every result is granted; an empty result array leaves it true, so the
        // camera starts if it is not already running.
        boolean granted = true;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && !cameraView.isStarted()) {
            cameraView.start();
        }
    }
}
