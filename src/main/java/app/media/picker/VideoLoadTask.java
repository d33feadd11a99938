/*
 * Queries MediaStore on a worker thread for all videos, newest modified first, and hands them to a
 * VideoListFragment. A row becomes a VideoBean with a mini thumbnail when its file exists and it
 * has a duration or a resolution; other rows are skipped. If the activity is still attached, a
 * UI-thread runnable replaces the fragment's videos with the result plus three blank beans. It
 * also notifies the adapter, hides the progress bar, enables pull-to-refresh and stops its
 * spinner.
 */
package app.media.picker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import nice.mob.soft.bean.VideoBean;

public class VideoLoadTask implements Runnable {

    public final VideoListFragment fragment;

    public VideoLoadTask(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Context mContext = fragment.getActivity();
        ArrayList<VideoBean> medias = new ArrayList<>();
        Cursor cursor = null;
        try {
            // With no selection and no arguments, every video row is returned.
            cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    null,
                    null, MediaStore.Video.Media.DATE_MODIFIED + " desc");

            while (cursor.moveToNext()) {

                // getColumnIndexOrThrow throws if a column is missing. That ends the whole loop in
                // the catch, and the videos read so far are kept.
                String fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                File file = new File(fullPath);
                // A row whose file is gone from disk is skipped before any other column is read.
                if (!file.exists()) {
                    continue;
                }
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                // A row is dropped only when both tests hold. For example, duration 0 with
                // resolution 1280x720 is kept, but duration 0 with no resolution is dropped.
                if (duration <= 0 && TextUtils.isEmpty(resolution)) { // 过滤本地异常视频
                    continue;
                }
                VideoBean videoBean = new VideoBean(id, fullPath, displayName, resolution, size, date_modified, duration);
                // A fresh Options object is built for every row, asking for undithered ARGB_8888
                // thumbnails.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The thumbnail is looked up by the row's _ID on this worker thread, with one call
                // per video.
                videoBean.setThumbnail(MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, options));//生成缩略图
                medias.add(videoBean);
            }
        } catch (Exception e) {
            // Any failure ends the scan, but whatever was collected is still posted below.
            e.printStackTrace();
        } finally {
            // The cursor is closed before any result is posted.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list changes here on the UI thread, just before the grid is told.
                    fragment.videos.clear();
                    fragment.videos.addAll(medias);
                    fragment.videos.add(new VideoBean());
                    fragment.videos.add(new VideoBean());
                    fragment.videos.add(new VideoBean());
                    fragment.adapter.notifyDataSetChanged();
                    fragment.progressBar.setVisibility(View.GONE);
                    // The first load to finish enables pull-to-refresh; the next line stops the
                    // spinner after every load.
                    if (!fragment.refreshLayout.isEnabled()) {
                        fragment.refreshLayout.setEnabled(true);
                    }
                    fragment.refreshLayout.setRefreshing(false);
                }
            });
        }
    }
}
