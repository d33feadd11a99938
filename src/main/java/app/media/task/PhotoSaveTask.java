/*
 * Background job that turns a captured JPEG into an upright image file and moves on to the
 * still-video screen. It rotates landscape frames to portrait and mirrors front-camera shots. It
 * writes the result as tmp.jpg in the app's cache directory. Then, on the UI thread, it closes the
 * loading dialog, starts MakeStillVideoActivity with the file path, and finishes the camera
 * activity.
 */
package app.media.task;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.otaliastudios.cameraview.Facing;
import nice.mob.soft.ui.CameraActivity;
import nice.mob.soft.ui.CameraStateListener;
import nice.mob.soft.ui.MakeStillVideoActivity;

public class PhotoSaveTask implements Runnable {
    public final CameraStateListener listener;
    public final byte[] imageData;
    public PhotoSaveTask(CameraStateListener listener, byte[] imageData) {
        this.listener = listener;
        this.imageData = imageData;
    }

    @Override
    public void run() {
        Bitmap cameraBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Matrix matrix;
        // A frame wider than tall is rotated: 270 degrees for the front camera and 90 degrees for
        // the back camera.
        if (cameraBitmap.getWidth() > cameraBitmap.getHeight()) {
            float rotationDegrees;
            matrix = new Matrix();
            if (this.listener.owner.cameraView.getFacing() == Facing.FRONT) {
                rotationDegrees = 270.0f;
            } else {
                rotationDegrees = 90.0f;
            }
            matrix.postRotate(rotationDegrees);
            if (this.listener.owner.cameraView.getFacing() == Facing.FRONT) {
                // The front camera is mirrored horizontally after rotating, so the saved photo is
                // flipped left to right.
                matrix.postScale(-1.0f, 1.0f);
                matrix.postTranslate(cameraBitmap.getWidth(), 0.0f);
            }
            cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
        } else if (this.listener.owner.cameraView.getFacing() == Facing.FRONT) {
            matrix = new Matrix();
            matrix.setScale(-1.0f, 1.0f);
            matrix.postTranslate(cameraBitmap.getWidth(), 0.0f);
            cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
        }
        try {
            String outputPath;
            // External cache is preferred, falling back to internal cache when external storage is
            // unavailable.
            if (this.listener.owner.getExternalCacheDir() != null) {
                outputPath = this.listener.owner.getExternalCacheDir().getAbsolutePath();
            } else {
                outputPath = this.listener.owner.getCacheDir().getAbsolutePath();
            }
            // The fixed name means each capture overwrites the previous one.
            final String imagePath = outputPath + File.separator + "tmp.jpg";
            // Quality is 90 out of 100.
            FileOutputStream out = new FileOutputStream(imagePath);
            cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // Dialog and activity changes are posted to the UI thread because this task runs off
            // it.
            this.listener.owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraActivity cameraActivity = PhotoSaveTask.this.listener.owner;
                    Dialog dialog = cameraActivity.loadingDialog;
                    if (dialog != null && dialog.isShowing()) {
                        try {
                            cameraActivity.loadingDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The path travels as the "imagePath" extra; the camera screen is finished
                    // after the new one starts.
                    Intent intent = new Intent(PhotoSaveTask.this.listener.owner, MakeStillVideoActivity.class);
                    intent.putExtra("imagePath", imagePath);
                    PhotoSaveTask.this.listener.owner.startActivity(intent);
                    PhotoSaveTask.this.listener.owner.finish();
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
            this.listener.owner.loadingDialog.dismiss();
        }
    }
}
