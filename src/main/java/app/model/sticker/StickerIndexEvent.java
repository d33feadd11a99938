package app.model.sticker;

/**
 * Event carrying a sticker index, stored unchanged from the constructor.
 */
public class StickerIndexEvent {

    public int index;

    public StickerIndexEvent(int index) {
        this.index = index;
    }
}
