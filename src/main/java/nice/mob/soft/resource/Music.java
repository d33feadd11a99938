/*
 * Holds one music track as read from the catalog: audio and image URLs, duration, name, lock type
 * and a loading flag, plus the category key. Gson fills the public fields by matching JSON names,
 * then DeltaFactory's music adapter sets categoryKey. Each field has a plain getter and setter.
 */
package nice.mob.soft.resource;

public class Music {
    public String audioUrl;
    /**
     * Holds the key of the catalog category the track was listed under, as set by the adapter
     * after parsing.
     */
    public String categoryKey;
    public int duration;
    public String imageUrl;
    public boolean loading;
    public int lockType;
    public String name;

    /**
     * Returns the URL exactly as parsed, with no checks or changes.
     */
    public String getAudioUrl() {
        return audioUrl;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public int getDuration() {
        return duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLockType() {
        return lockType;
    }

    public String getName() {
        return name;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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
}
