package app.cache;

import android.util.Base64;

import app.model.sticker.AudioDownloadedEvent;
import app.model.sticker.StickerDownloadedEvent;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.io.File;

import log.Log2;

import nice.mob.soft.bean.StickerBean;

import org.greenrobot.eventbus.EventBus;

public class StickerFileCache extends FileDownloadListener {

    public static volatile StickerFileCache instance;

    public String musicDir;
    public String soundDir;
    public String stickerImageDir;

    /**
     * Lazy singleton with double-checked locking on the volatile field.
     */
    public static StickerFileCache getInstance() {
        if(instance == null){
            synchronized (StickerFileCache.class){
                if(instance == null){
                    instance = new StickerFileCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the text after the last dot, or null when there is no dot or the dot is last.
     * Example: "a/b.png" gives "png". An empty name also gives null.
     */
    public static String getExtension(String name){
        if(name.length() > 0){
            int dot = name.lastIndexOf(".");
            if ((dot >-1) && (dot < (name.length() - 1))){
                return name.substring(dot + 1);
            }
        }
        return null;
    }

    /**
     * Cache file name is the Base64 of the URL without padding or wrapping plus the URL's
     * extension. Returns "" if the file is missing. With no extension, the name ends in ".null".
     */
    public String getMusicPath(String url){
        byte[] base64encode = Base64.encode(url.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        String localName = new String(base64encode);
        String extension = getExtension(url);
        String filePath = musicDir + File.separator + localName + "." + extension;
        File file = new File(filePath);
        if (file.exists()) return filePath;
        return "";
    }

    /**
     * Same naming as getMusicPath but looks in the sound directory; returns "" when absent.
     */
    public String getSoundPath(String url){
        byte[] base64encode = Base64.encode(url.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        String localName = new String(base64encode);
        String extension = getExtension(url);
        String filePath = soundDir + File.separator + localName + "." + extension;
        File file = new File(filePath);
        if (file.exists()) return filePath;
        return "";
    }

    /**
     * Checks the sticker image directory (frames and thumbnails), named as in getMusicPath.
     */
    public final boolean hasStickerImage(String relativePath){
        byte[] base64encode = Base64.encode(relativePath.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        String localName = new String(base64encode);
        String extension = getExtension(relativePath);
        String filePath = stickerImageDir + File.separator + localName + "." + extension;
        File file = new File(filePath);
        if (file.exists()) return true;
        return false;
    }

    /**
     * Unlike getMusicPath, this returns null rather than "" when the image is missing.
     */
    public String getStickerImagePath(String relativePath) {
        byte[] base64encode = Base64.encode(relativePath.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        String localName = new String(base64encode);
        String extension = getExtension(relativePath);
        String filePath = stickerImageDir + File.separator + localName + "." + extension;
        File file = new File(filePath);
        if (file.exists()) return filePath;
        return null;
    }

    /**
     * Tells whether the cached music file exists, named as in getMusicPath.
     */
    public boolean hasMusic(String relativePath){
        byte[] base64encode = Base64.encode(relativePath.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        String localName = new String(base64encode);
        String extension = getExtension(relativePath);
        String filePath = musicDir + File.separator + localName + "." + extension;
        File file = new File(filePath);
        if (file.exists()) return true;
        return false;
    }

    /**
     * Tells whether the cached sound file exists, named as in getSoundPath.
     */
    public boolean hasSound(String relativePath){
        byte[] base64encode = Base64.encode(relativePath.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        String localName = new String(base64encode);
        String extension = getExtension(relativePath);
        String filePath = soundDir + File.separator + localName + "." + extension;
        File file = new File(filePath);
        if (file.exists()) return true;
        return false;
    }

    /**
     * True only if every frame's image is cached; an empty frame list gives true.
     */
    public boolean hasAllFrames(StickerBean bean){
        for (String frame : bean.getFrames()){
            if(!hasStickerImage(frame)){
                return false;
            }
        }
        return true;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    /**
     * Sticker frames carry their bean and category in tags 1 and 2 and are announced as a
     * StickerDownloadedEvent; music and sound downloads carry no tags and are announced as an
     * AudioDownloadedEvent.
     */
    @Override
    protected void completed(BaseDownloadTask task) {
        if (task.getTag(1) instanceof StickerBean) {
            StickerDownloadedEvent item = new StickerDownloadedEvent();
            item.bean = (StickerBean) task.getTag(1);
            item.category = (String) task.getTag(2);
            EventBus.getDefault().post(item);
        } else {
            EventBus.getDefault().post(new AudioDownloadedEvent());
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        Log2.error("download failed: " + task.getUrl() + " " + e);
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }
}
