package app.item.sticker;

import java.util.ArrayList;

import d.e.a.a.EffectType2;

/**
 * What a sticker shows: its animation frames (names in the sticker cache) or one image; id is
 * given by the sticker layer when the sticker is added.
 */
public class StickerData {

    public int id;
    public EffectType2 type;
    public String imagePath;
    public ArrayList<String> frames;
}
