package app.sticker;

//Time point in sticker motions
public class PathPoint {
    /**
     * Time position in milliseconds, compared against playback time in updateAtTime.
     */
    public long time;
    public float x;
    public float y;
}
