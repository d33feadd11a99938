/*
 * Grid adapter for image beans. It sizes each item the same way as the created-video grid, three
 * to a row, and loads each picture from its file path through ScreenUtils.loadImage.
 */
package app.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

import nice.mob.soft.bean.ImageBean;

public class ImageAdapter extends BaseQuickAdapter<ImageBean, BaseViewHolder> {
    public int itemWidth;

    public ImageAdapter(List<ImageBean> list, int itemWidth) {
        super(R.layout.item_media_image, list);
        this.itemWidth = itemWidth;
    }

    @Override
    public void convert(BaseViewHolder helper, ImageBean item) {
        View card = helper.getView(R.id.card);
        // The card is reset on each bind because a recycled holder may still carry a card hidden
        // for a missing file.
        card.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        final int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.spacing);
        // With itemWidth 900 and spacing 24, the card is (900 − 24) / 3 = 292, the inner square
        // (int)(292 × 0.97) = 283, and the item 300.
        cardParams.width = (itemWidth - spacing) / 3;
        card.setLayoutParams(cardParams);

        View cardView = helper.getView(R.id.cardView);
        ViewGroup.LayoutParams cardViewParams = cardView.getLayoutParams();
        cardViewParams.width = cardViewParams.height = (int)(cardParams.width * 0.97f);
        cardView.setLayoutParams(cardViewParams);

        ViewGroup.LayoutParams contentParams = helper.itemView.getLayoutParams();
        contentParams.width = itemWidth / 3;
        helper.itemView.setLayoutParams(contentParams);

        ImageView coverView = helper.getView(R.id.image_cover);
        String path = item.getPath();
        // A null or empty path, or a file that no longer exists, hides the card instead of loading
        // it; INVISIBLE keeps the cell's place in the grid.
        if(!TextUtils.isEmpty(path) && new File(path).exists()) {
            ScreenUtils.loadImage(mContext, coverView, new File(path));
        }else {
            card.setVisibility(View.INVISIBLE);
        }

    }
}
