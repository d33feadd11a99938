/*
 * Adapter for a list of music or sound names that shows each one as a localized title, using the
 * music or the sound lookup according to the isMusic flag.
 */
package app.ui.adapter;

import java.util.List;

import nice.mob.soft.resource.DeltaFactory;

import co.musjoy.vidomix.pro.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class MusicChoiceAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * Chosen at construction, this flag decides for every row whether names go through the music
     * or the sound localization.
     */
    public boolean isMusic;

    public MusicChoiceAdapter(List<String> list, boolean isMusic) {
        super(R.layout.item_choice_music, list);
        this.isMusic = isMusic;
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        String title;
        if(isMusic) {
            // The language is looked up again on every bind, unlike the music and sound list
            // adapters, which read it once in their constructors.
            String currentLanguageForMusic = DeltaFactory.instance().getLocalLanguageForMusic();
            title = DeltaFactory.instance().getLocalizableStringForMusic(currentLanguageForMusic, item);
        }else {
            String currentLanguageForSound = DeltaFactory.instance().getLocalLanguageForSound();
            title = DeltaFactory.instance().getLocalizableStringForSound(currentLanguageForSound, item);
        }
        helper.setText(R.id.text, title);
    }
}
