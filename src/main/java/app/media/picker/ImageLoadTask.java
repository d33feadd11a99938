/*
 * Queries MediaStore on a worker thread for JPEG and PNG images, newest modified first, and hands
 * the result to an ImageListFragment. Rows are collected into a local list. If the fragment is
 * still attached, a UI-thread runnable then replaces the fragment's images with that list plus
 * three blank beans. The same runnable notifies the adapter, hides the progress bar, enables
 * pull-to-refresh and stops its spinner.
 */
package app.media.picker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;

import nice.mob.soft.bean.ImageBean;

public class ImageLoadTask implements Runnable {

    @Override
    public void run() {
        // The activity is read once here and checked again after the query, since the fragment can
        // detach while the query runs.
        Context context = fragment.getActivity();
        ArrayList<ImageBean> medias = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null projection returns every column. The selection matches either MIME type
            // through two bound arguments.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.MIME_TYPE + "= ? or " + MediaStore.Images.Media.MIME_TYPE + "= ?",
                    new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    String date_modified = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    ImageBean imageBean = new ImageBean();
                    imageBean.setPath(path);
                    imageBean.setDate_added(date_added);
                    imageBean.setDate_modified(date_modified);
                    medias.add(imageBean);
                }
            }
        } catch (Exception e) {
            // A failed query keeps whatever was read so far.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Views are touched only when getActivity() is non-null.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment's list is replaced only after the cursor is closed, on the UI
                    // thread just before the grid is told.
                    fragment.images.clear();
                    fragment.images.addAll(medias);
                    // The three blank beans are always added, so even an empty or failed query
                    // gives the grid three items.
                    fragment.images.add(new ImageBean());
                    fragment.images.add(new ImageBean());
                    fragment.images.add(new ImageBean());
                    fragment.adapter.notifyDataSetChanged();
                    fragment.progressBar.setVisibility(View.GONE);
                    // The first load to finish turns pull-to-refresh on; later loads find it
                    // already enabled.
                    if (!fragment.refreshLayout.isEnabled()) {
                        fragment.refreshLayout.setEnabled(true);
                    }
                    // Stops the spinner whether this run was started by initViews or by a pull.
                    fragment.refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    public final ImageListFragment fragment;

    public ImageLoadTask(ImageListFragment fragment) {
        this.fragment = fragment;
    }
}
