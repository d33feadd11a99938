package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import app.cache.StickerFileCache;

import b.b.i.a.s;

import co.musjoy.vidomix.pro.R;

import d.c.a.c.a.b_2;
import d.c.a.c.a.e_2;

import java.io.File;
import java.util.List;

import nice.mob.soft.bean.StickerBean;

/**
 * Sticker grid cell with a thumbnail and download or progress state.
 */
public class StickerAdapter extends b_2 {

    public String categoryName;

    public StickerAdapter(List<StickerBean> list, String categoryName) {
        super(R.layout.item_sticker, list);
        this.categoryName = categoryName;
    }

    @Override
    public void i(e_2 helper, Object o) {
        StickerBean item = (StickerBean) o;
        ImageView coverView = (ImageView) helper.u(R.id.image_cover);
        // A missing thumbnail is caught, so the cell still shows its download state.
        try {
            s.Q(q, coverView, new File(StickerFileCache.getInstance().getThumbPath(item.getThumbnail())));
        }catch (Exception e) {
            e.printStackTrace();
        }
        View progressMask = helper.u(R.id.progress_mask);
        View downloadView = helper.u(R.id.view_download);
        // A sticker counts as downloaded only when all its frames are cached; then loading is
        // cleared.
        if(StickerFileCache.getInstance().hasAllFrames(item)) {
            downloadView.setVisibility(View.INVISIBLE);
            progressMask.setVisibility(View.INVISIBLE);
            item.setLoading(false);
        }else {
            if(item.isLoading()) {
                progressMask.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.INVISIBLE);
            }else {
                progressMask.setVisibility(View.INVISIBLE);
                downloadView.setVisibility(View.VISIBLE);
            }
        }

        ImageView vipFlag = (ImageView) helper.u(R.id.image_vip_flag);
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
