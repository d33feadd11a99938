package app.model.sticker;

import nice.mob.soft.bean.StickerBean;

/**
 * Posted when a sticker's file has been downloaded: the sticker and the name of its category;
 * both may be null.
 */
public class StickerDownloadedEvent {
    public String category;
    public StickerBean bean;
}
