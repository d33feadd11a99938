package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b.b.i.a.s;

import co.musjoy.vidomix.pro.R;

import d.c.a.c.a.b_2;
import d.c.a.c.a.e_2;

import java.util.List;

import nice.mob.soft.bean.CreationVideoBean;

/**
 * Grid cell for a saved video, sized as one third of itemWidth.
 */
public class CreationVideoAdapter extends b_2 {
    public int itemWidth;

    public CreationVideoAdapter(List<CreationVideoBean> list, int itemWidth) {
        super(R.layout.item_media_video, list);
        this.itemWidth = itemWidth;
    }

    @Override
    public void i(e_2 helper, Object o) {
        CreationVideoBean item = (CreationVideoBean) o;
        View card = helper.u(R.id.card);
        card.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        final int spacing = q.getResources().getDimensionPixelSize(R.dimen.spacing);
        // Three cards share the width after the spacing; for example (1080 - 30) / 3 = 350.
        cardParams.width = (itemWidth - spacing) / 3;
        card.setLayoutParams(cardParams);

        View cardView = helper.u(R.id.cardView);
        ViewGroup.LayoutParams cardViewParams = cardView.getLayoutParams();
        // The inner card is a square at 97% of the card width, so 350 gives 339.
        cardViewParams.width = cardViewParams.height = (int)(cardParams.width * 0.97f);
        cardView.setLayoutParams(cardViewParams);

        ViewGroup.LayoutParams contentParams = helper.a_4.getLayoutParams();
        contentParams.width = itemWidth / 3;
        helper.a_4.setLayoutParams(contentParams);//layout的内容再分3等分

        ImageView coverView = (ImageView) helper.u(R.id.image_cover);
        Bitmap thumb = item.getThumbnail();
        if(thumb != null) {
            coverView.setImageBitmap(thumb);
        }else {
            // The card is hidden but keeps its space, so the grid stays aligned.
            card.setVisibility(View.INVISIBLE);
        }
        TextView textView = (TextView) helper.u(R.id.text_duration);
        // Duration is in milliseconds, rounded to whole seconds before s.B formats it.
        textView.setText(s.B(Math.round(item.getDuration() / 1000f)));
    }
}
