/*
 * Event with no state: its constructor takes an int but doesn't keep it.
 */
package app.model.sticker;

public class PlayEvent {

    public PlayEvent(int what) {
    }
}
