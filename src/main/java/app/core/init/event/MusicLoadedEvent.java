package app.core.init.event;

/**
 * Posted when the music catalogue has finished loading.
 */
public class MusicLoadedEvent {
}
