/*
 * Holds one video entry (file path, duration, thumbnail bitmap and last-modified time) and orders
 * entries newest first by last-modified time.
 */
package nice.mob.soft.bean;

import android.graphics.Bitmap;

public class CreationVideoBean implements Comparable<CreationVideoBean> {

    public Bitmap thumbnail;
    public String path;
    public long duration;
    public long lastModified;

    public CreationVideoBean() {
    }

    public CreationVideoBean(String path , long duration, Bitmap thumbnail, long lastModified) {
        this.path = path;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.lastModified = lastModified;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getPath(){
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getLastModified(){
        return  lastModified;
    }

    @Override
    public int compareTo(CreationVideoBean o) {

        // The arguments are swapped so that a larger lastModified sorts earlier: with values 200
        // and 100, comparing the 100 entry gives a negative result, so the 200 entry comes first.
        return Long.compare(o.getLastModified(), lastModified);
    }
}
