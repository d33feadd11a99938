package app.model.sticker;

/**
 * Empty type with no fields or methods; nothing reads or writes state here.
 */
public class StickerPack {
}
