package nice.mob.soft.bean;

/**
 * An image from the media store. The no-arg form without a path is a grid placeholder.
 */
public class ImageBean {

    /**
     * Null for a grid placeholder.
     */
    public String path;
    /**
     * Media-store dates are kept as the strings read, with no parsing here.
     */
    public String date_added;
    public String date_modified;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public void setDate_modified(String date_modified) {
        this.date_modified = date_modified;
    }
}
