package app.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import b.b.i.a.s;

import co.musjoy.vidomix.pro.R;

import d.c.a.c.a.b_2;
import d.c.a.c.a.e_2;

import java.io.File;
import java.util.List;

import nice.mob.soft.bean.ImageBean;

/**
 * Grid cell for an image from a file path, sized like the video cells.
 */
public class ImageAdapter extends b_2 {
    public int itemWidth;

    public ImageAdapter(List<ImageBean> list, int itemWidth) {
        super(R.layout.item_media_image, list);
        this.itemWidth = itemWidth;
    }

    @Override
    public void i(e_2 helper, Object o) {
        ImageBean item = (ImageBean) o;
        View card = helper.u(R.id.card);
        card.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        final int spacing = q.getResources().getDimensionPixelSize(R.dimen.spacing);
        // Three cards per row after spacing; for example (1080 - 30) / 3 = 350.
        cardParams.width = (itemWidth - spacing) / 3;
        card.setLayoutParams(cardParams);

        View cardView = helper.u(R.id.cardView);
        ViewGroup.LayoutParams cardViewParams = cardView.getLayoutParams();
        cardViewParams.width = cardViewParams.height = (int)(cardParams.width * 0.97f);
        cardView.setLayoutParams(cardViewParams);

        ViewGroup.LayoutParams contentParams = helper.a_4.getLayoutParams();
        contentParams.width = itemWidth / 3;
        helper.a_4.setLayoutParams(contentParams);

        ImageView coverView = (ImageView) helper.u(R.id.image_cover);
        String path = item.getPath();
        // An empty path or missing file hides the card but keeps its space.
        if(!TextUtils.isEmpty(path) && new File(path).exists()) {
            s.Q(q, coverView, new File(path));
        }else {
            card.setVisibility(View.INVISIBLE);
        }

    }
}
