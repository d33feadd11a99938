package app.model.sticker;

/**
 * Posted to go back to the home screen: every activity but HomeActivity finishes.
 */
public class BackToHomeEvent {
}
