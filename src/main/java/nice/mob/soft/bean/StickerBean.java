/*
 * Holds one sticker as plain data: category, display name, thumbnail string, a list of frame
 * strings, a lock type and a loading flag. Every field is public and also has a getter and a
 * setter.
 */
package nice.mob.soft.bean;

import java.util.ArrayList;

public class StickerBean {
    public String category;
    public boolean loading;
    public ArrayList<String> frames;
    public int lockType;
    public String name;
    public String thumbnail;

    public String getCategory() {
        return category;
    }

    public ArrayList<String> getFrames() {
        return frames;
    }

    public int getLockType() {
        return lockType;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail(){
        return thumbnail;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The list is stored as the given reference, so later changes to it are seen through
     * getFrames().
     */
    public void setFrames(ArrayList<String> frames) {
        this.frames = frames;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
