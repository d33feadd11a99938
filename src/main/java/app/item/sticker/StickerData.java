package app.item.sticker;

import java.util.ArrayList;

import media.edit.core.model.EffectType;

/**
 * What a sticker shows: its animation frames (names in the sticker cache) or one image; id is
 * given by the sticker layer when the sticker is added.
 */
public class StickerData {

    public int id;
    public EffectType type;
    public String imagePath;
    public ArrayList<String> frames;
}
