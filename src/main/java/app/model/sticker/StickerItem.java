package app.model.sticker;

import nice.mob.soft.bean.StickerBean;

/**
 * Pairs a display string with a sticker bean; both fields may be null.
 */
public class StickerItem {
    public String text;
    public StickerBean bean;
}
