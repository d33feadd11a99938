package nice.mob.soft.ui;

import android.content.Intent;

import com.otaliastudios.cameraview.CameraListener;

import java.io.File;

import app.media.task.PhotoSaveTask;
import app.render.util.ThreadPools;
import app.ui.progress.ProgressDialog;

/**
 * Registered with the camera view in CameraActivity.initViews; it keeps the activity so that
 * callbacks can reach it.
 */
public class CameraStateListener extends CameraListener {
    public final CameraActivity owner;

    public CameraStateListener(CameraActivity activity) {
        this.owner = activity;
    }

    /** A picture is saved off the UI thread behind the loading dialog, which the task dismisses. */
    @Override
    public void onPictureTaken(byte[] jpeg) {
        owner.loadingDialog = new ProgressDialog(owner);
        owner.loadingDialog.show();
        ThreadPools.execute(new PhotoSaveTask(this, jpeg));
    }

    /** A recorded video goes on to be trimmed. */
    @Override
    public void onVideoTaken(File video) {
        Intent intent = new Intent(owner, VideoCropActivity.class);
        intent.putExtra("videoPath", video.getAbsolutePath());
        owner.startActivity(intent);
    }
}
