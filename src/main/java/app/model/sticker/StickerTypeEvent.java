package app.model.sticker;

/**
 * Event carrying a sticker type code, stored unchanged from the constructor.
 */
public class StickerTypeEvent {

    public int type;

    public StickerTypeEvent(int type) {
        this.type = type;
    }
}
