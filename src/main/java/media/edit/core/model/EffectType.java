package media.edit.core.model;

/**
 * What a range on the timeline holds: a GL effect, or a sticker effect.
 */
public enum EffectType {
    /**
     * A range holds one of these two kinds.
     */
    EFFECT, FX_STICKER
}
