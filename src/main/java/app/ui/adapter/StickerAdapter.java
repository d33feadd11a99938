/*
 * Grid adapter for sticker beans. It loads each thumbnail from the path StickerFileCache gives for
 * it, and shows a progress mask or a download icon until the cache holds every frame of the
 * sticker.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import app.cache.StickerFileCache;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

import nice.mob.soft.bean.StickerBean;

public class StickerAdapter extends BaseQuickAdapter {

    public String category;

    public StickerAdapter(List<StickerBean> list, String categoryName) {
        super(R.layout.item_sticker, list);
        this.category = categoryName;
    }

    @Override
    public void convert(BaseViewHolder helper, Object o) {
        StickerBean item = (StickerBean) o;
        ImageView coverView = helper.getView(R.id.image_cover);
        // Any exception while finding or loading the thumbnail is printed and the row is still
        // bound, so one bad entry does not stop the list.
        try {
            ScreenUtils.loadImage(mContext, coverView, new File(StickerFileCache.getInstance().getStickerImagePath(item.getThumbnail())));
        }catch (Exception e) {
            e.printStackTrace();
        }
        View progressMask = helper.getView(R.id.progress_mask);
        View downloadView = helper.getView(R.id.view_download);
        // A sticker counts as ready only when all its frames are cached; both overlays are then
        // hidden and its loading flag is cleared.
        if(StickerFileCache.getInstance().hasAllFrames(item)) {
            downloadView.setVisibility(View.INVISIBLE);
            progressMask.setVisibility(View.INVISIBLE);
            item.setLoading(false);
        }else {
            // Every branch sets both the mask and the download icon, so a recycled holder needs no
            // reset before this point.
            if(item.isLoading()) {
                progressMask.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.INVISIBLE);
            }else {
                progressMask.setVisibility(View.INVISIBLE);
                downloadView.setVisibility(View.VISIBLE);
            }
        }

        ImageView vipFlag = (ImageView) helper.getView(R.id.image_vip_flag);
        if(item.getLockType() == 1) {
            vipFlag.setVisibility(View.INVISIBLE);
        }else {
            vipFlag.setVisibility(View.INVISIBLE);
        }
        if(item.getLockType() == 1) {
            vipFlag.setVisibility(View.INVISIBLE);
        }else {
            vipFlag.setVisibility(View.INVISIBLE);
        }

    }
}
