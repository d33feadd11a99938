package app.model.sticker;

/**
 * Finishes every activity, HomeActivity too.
 */
public class FinishAllEvent {
}
