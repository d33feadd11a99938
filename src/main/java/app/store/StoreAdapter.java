/*
 * Binds each product entry to an item_product_detail row. The row's styling alternates by
 * position, and its two text views show localized strings looked up from the entry's title and
 * button-text keys. Both branches set every style property, so a recycled view never keeps the
 * previous row's look.
 */
package app.store;

import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.feature.FeatureProductManager;
import app.main.core.store.feature.ProductConfig;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class StoreAdapter extends BaseQuickAdapter {


    public StoreAdapter(List<ProductConfig.ProductEntry> data) {
        super(R.layout.item_product_detail, data);
    }

    @Override
    public void convert(BaseViewHolder helper, Object item) {
        ProductConfig.ProductEntry entry = (ProductConfig.ProductEntry) item;
        TextView textView1 = (TextView) helper.getView(R.id.text1);
        TextView textView2 = (TextView) helper.getView(R.id.text2);
        // The layout position starts at zero, so adding one makes the first row odd. Rows 1, 3 and
        // 5 take the bg1 look, and rows 2 and 4 take the bg2 look.
        int position = helper.getLayoutPosition() + 1;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView2.getLayoutParams();
        // 50 dp of padding goes on both the left and right of the title. Even rows also get 5 dp
        // at the bottom.
        int width = ScreenUtils.dpToPx(50.0F);

        if(position % 2 == 0){
            textView1.setBackgroundResource(R.mipmap.ic_trial_bg2);
            textView2.setBackgroundResource(R.drawable.shape_trial_button_bg2);
            lp.rightMargin = ScreenUtils.dpToPx(6.0F);
            textView1.setPadding(width,0,width,ScreenUtils.dpToPx(5.0F));
        }else{
            textView1.setBackgroundResource(R.mipmap.ic_trial_bg1);
            textView2.setBackgroundResource(R.drawable.shape_trial_button_bg1);
            lp.rightMargin = ScreenUtils.dpToPx(4.0F);
            textView1.setPadding(width,0,width,0);
        }

        String key1 = entry.title;
        // An empty or null key clears the text instead of being looked up, so a recycled row shows
        // no stale text.
        if (!TextUtils.isEmpty(key1)) {
            textView1.setText(FeatureProductManager.getInstance().getLocalizedString(key1));
        } else {
            textView1.setText("");
        }

        String key2 = entry.buttonText;
        if (!TextUtils.isEmpty(key2)) {
            textView2.setText(FeatureProductManager.getInstance().getLocalizedString(key2));
        } else {
            textView2.setText("");
        }
    }
}
