package app.model.sticker;

/**
 * Posted when an exported video has been saved into the creations folder, so the list of
 * creations loads again.
 */
public class CreationSavedEvent {
}
