/*
 * Lists the .mp4 files in the creation directory, each with its duration and thumbnail. A tapped
 * cell opens in LookActivity, and a cell can be deleted after a confirm dialog. loadCreations
 * empties the list, scans the directory on Workers.executor into a local list, then on the UI
 * thread appends that list to creations and refreshes the adapter and empty hint. The loading flag
 * is set before the scan and cleared on the UI thread, so two scans never overlap.
 * DeleteClickListener works on the same creations and adapter and calls updateEmptyHint after each
 * removal.
 */
package app.media.picker;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.audio.Workers;
import app.util.ScreenUtils;
import app.effect.manager.StoragePathHolder;
import app.model.sticker.CreationSavedEvent;
import app.ui.adapter.CreationVideoAdapter;
import app.ui.base.BaseFragment;

import co.musjoy.vidomix.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import nice.mob.soft.bean.CreationVideoBean;
import nice.mob.soft.ui.LookActivity;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the videos saved in the creation directory in a 3-column grid, and reloads them whenever a
 * CreationSavedEvent arrives.
 */
public class CreationFragment extends BaseFragment {

    public RecyclerView mediaList;
    public ProgressBar progressBar;
    public CreationVideoAdapter adapter;
    /**
     * The adapter holds this list by reference, so it is changed only on the UI thread, each time
     * followed by a notify call. It holds the sorted creations followed by three placeholder
     * beans.
     */
    public ArrayList<CreationVideoBean> creations = new ArrayList<>();
    /**
     * True from the start of a scan until its result is posted. While it is true, loadCreations
     * returns at once, so an event that arrives during a scan starts no second scan.
     */
    public boolean loading;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View emptyHintView;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_media_resource;
    }

    @Override
    public void initViews(View rootView) {
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh stays off in this fragment; it reloads from initViews and on
        // CreationSavedEvent instead.
        swipeRefreshLayout.setEnabled(false);
        emptyHintView = rootView.findViewById(R.id.text_empty_hint);
        progressBar = rootView.findViewById(R.id.progressBar);
        mediaList = rootView.findViewById(R.id.recycle_media);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mediaList.setLayoutManager(layoutManager);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Emptied before the adapter is built, so a rebuilt view starts with no items even if the
        // fragment kept its old list.
        this.creations.clear();
        adapter = new CreationVideoAdapter(creations, screenWidth);
        mediaList.setAdapter(adapter);
        // The path check also applies to the three trailing placeholder beans.
        adapter.setOnItemClickListener((baseAdapter, view, position) -> {
            CreationVideoBean bean = adapter.getItem(position);
            if (bean == null || TextUtils.isEmpty(bean.getPath())) {
                return;
            }
            LookActivity.start(getActivity(), bean.getPath());

        });
        adapter.setOnItemChildClickListener((baseAdapter, view, position) -> {
            // The only child click is a cell's delete button: it asks first.
            CreationVideoBean bean = adapter.getItem(position);
            if (bean != null && !TextUtils.isEmpty(bean.getPath())) {
                showDeleteDialog(bean);
            }
        });
        loadCreations();
    }

    /**
     * Each listener gets the dialog so it can dismiss it. DeleteClickListener also gets the bean,
     * deletes its file and removes the bean from creations.
     */
    public void showDeleteDialog(CreationVideoBean bean) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_simple_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        ((TextView) view.findViewById(R.id.simple_dialog_title)).setText(R.string.label_hint);
        ((TextView) view.findViewById(R.id.simple_dialog_message)).setText(R.string.hint_delete_creation);
        Button cancel = view.findViewById(R.id.simple_button_decline);
        cancel.setText(R.string.action_cancel);
        cancel.setOnClickListener(new CancelClickListener(this, dialog));
        Button delete = view.findViewById(R.id.simple_button_ok);
        delete.setText(R.string.action_delete);
        delete.setOnClickListener(new DeleteClickListener(this, dialog, bean));
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy. These two calls must stay paired, or the
        // bus keeps a reference to the fragment after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivery on the main thread is required because loadCreations touches the progress bar and
     * the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreationSavedEvent subscribeMessage) {
        loadCreations();
    }

    // The list always ends with three placeholder items, so three or fewer means no creations.
    public static void updateEmptyHint(CreationFragment fragment) {
        // Example: two saved videos give 2 + 3 = 5 items, so the hint hides. After both are
        // deleted, 3 items remain and the hint shows. A missing directory gives 0 items and also
        // shows it.
        int count = fragment.creations.size();
        fragment.emptyHintView.setVisibility(count > 3 ? View.GONE : View.VISIBLE);
    }

    public final void loadCreations() {
        if (loading) return;

        progressBar.setVisibility(View.VISIBLE);
        // The grid is cleared and notified at once, so stale cells disappear while the scan runs.
        creations.clear();
        adapter.notifyDataSetChanged();
        loading = true;
        Workers.executor.execute(new Runnable() {
            @Override
            public void run() {
                String creationDir = StoragePathHolder.getInstance().ensureDirectory();
                File creationsDir = new File(creationDir);
                // The scan fills its own list; creations changes only on the UI thread.
                final ArrayList<CreationVideoBean> found = new ArrayList<>();

                // If the directory is absent, found stays empty and gets no placeholders, so the
                // grid is blank and the hint shows.
                if (creationsDir.exists()) {
                    File[] fileList = creationsDir.listFiles();
                    // A folder that cannot be listed (no storage permission) gives null: no files.
                    if (fileList == null) fileList = new File[0];
                    // A single retriever is reused for every file and released once after the
                    // loop.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    for (File file : fileList) {
                        String path = file.getAbsolutePath();
                        long lastModifyTime = file.lastModified();
                        // The test is case-sensitive: only names ending in lowercase .mp4 are
                        // read, and .MP4 files are skipped.
                        if (path.endsWith(".mp4")) {
                            // Any failure on one file is caught and the scan moves on to the next
                            // file. This includes a bad data source, or a missing duration that
                            // makes Long.valueOf throw.
                            try {
                                retriever.setDataSource(path);
                                String durationMS = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//ms 毫秒
                                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                                // A video with no thumbnail is left out even when its duration was
                                // read.
                                if (bitmap != null) {
                                    CreationVideoBean creation = new CreationVideoBean(path, Long.valueOf(durationMS), bitmap, lastModifyTime);
                                    found.add(creation);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    ScreenUtils.closeQuietly(retriever);
                    // Sorted by CreationVideoBean's natural ordering before the placeholders are
                    // appended, so the three blanks stay at the end.
                    Collections.sort(found);
                    found.add(new CreationVideoBean());
                    found.add(new CreationVideoBean());
                    found.add(new CreationVideoBean());
                }
                // If the fragment is detached when the scan ends, the result is not posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared here rather than on the worker, so a new scan
                            // cannot start before this result reaches creations.
                            loading = false;
                            creations.addAll(found);
                            updateEmptyHint(CreationFragment.this);

                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

        });
    }

}
