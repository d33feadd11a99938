/*
 * Singleton that holds the sticker map by category. When enabled and told of a matching config
 * change, it reloads the map on a fresh thread through LoadStickersTask.
 */
package app.cache;

import android.content.Context;

import app.config.ConfigObserver;

import java.util.ArrayList;
import java.util.HashMap;

import nice.mob.soft.bean.StickerBean;

public class StickerManager extends ConfigObserver {

    public static volatile StickerManager instance;

    public Context context;
    public boolean enabled;

    public HashMap<String, ArrayList<StickerBean>> stickers = new HashMap<String, ArrayList<StickerBean>>();

    public static StickerManager getInstance() {
        if(instance == null){
            synchronized (StickerManager.class){
                if(instance == null){
                    instance = new StickerManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onChanged(String what) {
        if(enabled){
            // The test is whether the file name contains what, so an empty string or any substring
            // such as "sticker" also triggers a reload.
            if("sticker_dat.json".contains(what)){
                new Thread(new LoadStickersTask(this, context)).start();
            }
        }
    }
}
