/*
 * Shows the device's JPEG and PNG images in a 3-column grid. A tapped image opens
 * MakeStillVideoActivity, with its path in the imagePath extra. ImageLoadTask loads the images on
 * Workers.executor, once from initViews and again on every pull-to-refresh. The task writes its
 * result back into this fragment's images, adapter, progressBar and refreshLayout.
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
import app.ui.adapter.ImageAdapter;
import app.ui.base.BaseFragment;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

import nice.mob.soft.bean.ImageBean;
import nice.mob.soft.ui.MakeStillVideoActivity;

public class ImageListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public RecyclerView mediaList;
    public ImageAdapter adapter;
    /**
     * The adapter holds this list by reference; ImageLoadTask refills it on the UI thread.
     */
    public ArrayList<ImageBean> images = new ArrayList<>();
    public SwipeRefreshLayout refreshLayout;
    public ProgressBar progressBar;

    @Override
    public void onRefresh() {
        // Every pull submits a new task, and whichever task finishes last sets the list.
        ImageLoadTask task = new ImageLoadTask(this);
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
        adapter = new ImageAdapter(images, screenWidth);
        mediaList.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                // The three beans that ImageLoadTask appends after the real images also go through
                // this check.
                ImageBean imageBean = adapter.getItem(position);
                if (imageBean == null || TextUtils.isEmpty(imageBean.getPath())) {
                    return;
                }
                String path = imageBean.getPath();
                Intent intent = new Intent(getActivity(), MakeStillVideoActivity.class);
                intent.putExtra("imagePath", path);
                startActivity(intent);
            }
        });
        // Pull-to-refresh stays off until the first load finishes; ImageLoadTask turns it on.
        refreshLayout.setEnabled(false);
        ImageLoadTask task = new ImageLoadTask(this);
        Workers.executor.execute(task);
    }

}
