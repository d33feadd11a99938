/*
 * Shows the device's videos in a 3-column grid. A tapped video opens VideoCropActivity with the
 * videoPath extra and isAlbumEnter set to true. VideoLoadTask loads the videos on
 * Workers.executor, once from initViews and again on each pull-to-refresh. The task writes its
 * result into this fragment's videos, adapter, progressBar and refreshLayout.
 */
package app.media.picker;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import app.audio.Workers;
import app.ui.adapter.VideoAdapter;
import app.ui.base.BaseFragment;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

import nice.mob.soft.bean.VideoBean;
import nice.mob.soft.ui.VideoCropActivity;

public class VideoListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public RecyclerView mediaList;
    public VideoAdapter adapter;
    /**
     * The adapter holds this list by reference; VideoLoadTask refills it on the UI thread.
     */
    public ArrayList<VideoBean> videos = new ArrayList<>();
    public SwipeRefreshLayout refreshLayout;
    public ProgressBar progressBar;

    @Override
    public void onRefresh() {
        // Every pull submits a new task, and whichever task finishes last sets the list.
        VideoLoadTask task = new VideoLoadTask(this);
        Workers.executor.execute(task);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_media_resource;
    }

    @Override
    public void initViews(View rootView) {

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        refreshLayout.setOnRefreshListener(this);
        progressBar = rootView.findViewById(R.id.progressBar);
        mediaList = rootView.findViewById(R.id.recycle_media);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mediaList.setLayoutManager(layoutManager);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        adapter = new VideoAdapter(videos, screenWidth);
        mediaList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                // The three blank beans that VideoLoadTask appends also go through this path
                // check.
                VideoBean videoBean = adapter.getItem(position);
                if (videoBean == null || TextUtils.isEmpty(videoBean.getPath())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), VideoCropActivity.class);
                intent.putExtra("isAlbumEnter", true);
                intent.putExtra("videoPath", videoBean.getPath());
                startActivity(intent);

            }
        });
        // Pull-to-refresh stays off until the first load finishes; VideoLoadTask turns it on.
        refreshLayout.setEnabled(false);
        VideoLoadTask task = new VideoLoadTask(this);
        Workers.executor.execute(task);
    }

}
