/*
 * Selects whether VideoDecoder opens a file's video track or its audio track.
 */
package app.render;

public enum TrackType {
    VIDEO, AUDIO,
}
