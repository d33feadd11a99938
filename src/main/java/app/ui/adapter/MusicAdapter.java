/*
 * List adapter for music resources. Each row shows the localized name, the duration as mm:ss, and
 * one of three states set by StickerFileCache and the item's loading flag: cached with an add
 * icon, downloading with a progress bar, or not downloaded with a download icon.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.cache.StickerFileCache;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.resource.Music;

public class MusicAdapter extends BaseQuickAdapter {

    /**
     * The language is looked up once in the constructor and reused for every row; a later language
     * change only takes effect with a new adapter.
     */
    public String localLanguage;

    public MusicAdapter(List<Music> list) {
        super(R.layout.item_resource_list, list);
        localLanguage = DeltaFactory.instance().getLocalLanguageForMusic();
    }

    @Override
    public void convert(BaseViewHolder helper, Object o) {
        Music item = (Music) o;
        helper.setText(R.id.text1, DeltaFactory.instance().getLocalizableStringForMusic(localLanguage, item.getName()));
        // The duration is split by 60 into two zero-padded fields: 125 gives 02:05, and values of
        // 6000 or more print more than two digits before the colon.
        helper.setText(R.id.text2, String.format("%02d:%02d", item.getDuration() / 60, item.getDuration() % 60));

        ProgressBar progressBar = helper.getView(R.id.progressBar);
        // The progress bar and the add icon start hidden on each bind, so a recycled row never
        // shows an old state; only the branch below turns one of them on.
        progressBar.setVisibility(View.GONE);

        View downloadView = helper.getView(R.id.view_download);
        View addView = helper.getView(R.id.view_add);

        addView.setVisibility(View.INVISIBLE);
        if(StickerFileCache.getInstance().hasMusic(item.getAudioUrl())) {
            downloadView.setVisibility(View.INVISIBLE);
            addView.setVisibility(View.VISIBLE);
            // Once the file is cached, the item's loading flag is cleared, so a later bind will
            // not show the progress bar for it.
            item.setLoading(false);
        }else {
            if(item.isLoading()) {
                progressBar.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.INVISIBLE);
            }else {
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
