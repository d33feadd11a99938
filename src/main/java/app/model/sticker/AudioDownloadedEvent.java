package app.model.sticker;

/**
 * Posted when a music or sound file has been downloaded into the cache.
 */
public class AudioDownloadedEvent {
}
