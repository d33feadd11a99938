package app.model.sticker;

/**
 * Posted when the sound catalogue has been loaded.
 */
public class SoundsLoadedEvent {
}
