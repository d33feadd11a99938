/*
 * Rebuilds the owner's sticker map from sticker_dat.json. Each key of the "category" object
 * becomes a map key, and each element of that key's array is parsed with Gson into a StickerBean
 * and appended in array order. The map is cleared before parsing, so a JSON error partway leaves
 * only the categories read so far.
 */
package app.cache;

import android.content.Context;

import app.config.ConfigManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

import nice.mob.soft.bean.StickerBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadStickersTask implements Runnable {

    public final StickerManager owner;
    public final Context context;

    public LoadStickersTask(StickerManager stickerManager, Context context) {
        this.owner = stickerManager;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject json = ConfigManager.loadConfig(context, "sticker_dat.json");
        JSONObject category = null;
        try {
            category = json.getJSONObject("category");
            Gson jsonParser = new Gson();
            owner.stickers.clear();
            Iterator<String> categories = category.keys();
            while (categories.hasNext()){
                String next = categories.next();
                JSONArray jsonArray = category.getJSONArray(next);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String s = jsonArray.get(i).toString();
                    StickerBean stickerBean = jsonParser.fromJson(s, StickerBean.class);
                    ArrayList<StickerBean> stickerBeans = owner.stickers.get(next);
                    // The list is created with a category's first bean, so a category whose array
                    // is empty gets no map entry at all.
                    if(stickerBeans == null){
                        stickerBeans = new ArrayList<StickerBean>();
                        owner.stickers.put(next, stickerBeans);
                    }
                    stickerBeans.add(stickerBean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
