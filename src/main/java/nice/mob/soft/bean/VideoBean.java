/*
 * A plain holder for one video's store fields plus a thumbnail bitmap. The seven-argument
 * constructor fills the fields, and the no-argument one leaves them empty.
 */
package nice.mob.soft.bean;

import android.graphics.Bitmap;

/**
 * A video from the media store, with its thumbnail; duration in ms. The no-arg form is a grid
 * placeholder.
 */
public class VideoBean {

    public int id;
    public String path;
    public String displayName;
    public String resolution;
    public long size;
    public long dateModified;
    public long duration;
    public Bitmap thumbnail;

    public VideoBean() {
    }

    /**
     * Sets every field except thumbnail, which stays null until setThumbnail is called.
     */
    public VideoBean(int id, String path, String displayName, String resolution, long size,
                     long dateModified, long duration) {
        this.id = id;
        this.path = path;
        this.displayName = displayName;
        this.resolution = resolution;
        this.size = size;
        this.dateModified = dateModified;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public long getDuration() {
        return duration;
    }
}
