/*
 * Grid adapter for the user's created videos. Each bean's item is sized to a third of itemWidth,
 * and it shows the thumbnail, or hides the card when there is none. It also prints the duration
 * and shows a delete button whose taps go to the adapter's child-click listener.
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

import nice.mob.soft.bean.CreationVideoBean;

public class CreationVideoAdapter extends BaseQuickAdapter<CreationVideoBean, BaseViewHolder> {
    /**
     * The full width of the grid row in pixels, shared among three columns.
     */
    public int itemWidth;

    public CreationVideoAdapter(List<CreationVideoBean> list, int itemWidth) {
        super(R.layout.item_media_video, list);
        this.itemWidth = itemWidth;
    }

    @Override
    public void convert(BaseViewHolder helper, CreationVideoBean item) {
        View card = helper.getView(R.id.card);
        // Visibility is reset first because holders are recycled, and an earlier item with no
        // thumbnail may have hidden this card.
        card.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        final int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.spacing);
        // Worked sizing: itemWidth 1080 and spacing 30 give a card of 350, an inner square of
        // (int)(350 × 0.97) = 339, and an item of 360.
        cardParams.width = (itemWidth - spacing) / 3;
        card.setLayoutParams(cardParams);

        View cardView = helper.getView(R.id.cardView);
        ViewGroup.LayoutParams cardViewParams = cardView.getLayoutParams();
        cardViewParams.width = cardViewParams.height = (int)(cardParams.width * 0.97f);
        cardView.setLayoutParams(cardViewParams);

        ViewGroup.LayoutParams contentParams = helper.itemView.getLayoutParams();
        contentParams.width = itemWidth / 3;
        helper.itemView.setLayoutParams(contentParams);//layout的内容再分3等分

        ImageView coverView = helper.getView(R.id.image_cover);
        Bitmap thumb = item.getThumbnail();
        if(thumb != null) {
            coverView.setImageBitmap(thumb);
        }else {
            // INVISIBLE rather than GONE keeps the cell's space, so the grid stays aligned.
            card.setVisibility(View.INVISIBLE);
        }
        TextView textView = helper.getView(R.id.text_duration);
        // Duration is in milliseconds, rounded to whole seconds before ScreenUtils.formatTime formats it.
        textView.setText(ScreenUtils.formatTime(Math.round(item.getDuration() / 1000f)));
        helper.getView(R.id.btn_delete).setVisibility(View.VISIBLE);
        // addOnClickListener sends taps on the delete button to the adapter's
        // OnItemChildClickListener.
        helper.addOnClickListener(R.id.btn_delete);
    }
}
