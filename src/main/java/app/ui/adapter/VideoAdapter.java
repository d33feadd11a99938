/*
 * Binds each video item into a grid cell. `convert` sizes the cell from the width given at
 * construction, shows the item's thumbnail bitmap and writes its duration as formatted text.
 */
package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import nice.mob.soft.bean.VideoBean;

public class VideoAdapter extends BaseQuickAdapter<VideoBean, BaseViewHolder> {

    /**
     * Total row width in pixels; each cell takes roughly a third of it.
     */
    public int itemWidth;

    public VideoAdapter(List<VideoBean> videoBeans, int itemWidth) {
        super(R.layout.item_media_video, videoBeans);
        this.itemWidth = itemWidth;
    }

    @Override
    public void convert(BaseViewHolder holder, VideoBean videoBean) {
        View container = holder.getView(R.id.card);
        // Reset to visible because holders are reused, and an earlier bind may have hidden this
        // card.
        container.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        int spaceWidth = mContext.getResources().getDimensionPixelSize(R.dimen.spacing);
        // Example: itemWidth 1080 and spacing 30 give a card width of (1080 - 30) / 3 = 350.
        lp.width = (itemWidth - spaceWidth) / 3;
        container.setLayoutParams(lp);
        View cardView = holder.getView(R.id.cardView);
        ViewGroup.LayoutParams cardLp = cardView.getLayoutParams();
        // A square at 97% of that width, so 339 for 350 after the int cast truncates.
        cardLp.width = cardLp.height = (int) (lp.width * 0.97f);
        cardView.setLayoutParams(cardLp);
        ViewGroup.LayoutParams thumbLp = holder.itemView.getLayoutParams();
        thumbLp.width = itemWidth / 3;
        holder.itemView.setLayoutParams(thumbLp);

        ImageView imageView = holder.getView(R.id.image_cover);
        Bitmap bitmap = videoBean.getThumbnail();
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // INVISIBLE rather than GONE keeps the cell's space in the grid when there is no
            // thumbnail.
            container.setVisibility(View.INVISIBLE);
        }
        TextView durationView = holder.getView(R.id.text_duration);
        // The duration is divided by 1000 and rounded, so 61500 becomes 62.
        durationView.setText(ScreenUtils.formatTime(Math.round(videoBean.getDuration() / 1000f)));
    }
}
