package app.model.sticker;

/**
 * Posted when the preview screen is destroyed; the editor then clears its sticker layer.
 */
public class PreviewClosedEvent {
}
