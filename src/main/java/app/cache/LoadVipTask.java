/*
 * Reloads the owner's VIP filter list from vip_filter_config.json, parsing each object of its
 * "lock_list" array with Gson into a VIPFilterBean, appended in array order.
 */
package app.cache;

import android.content.Context;

import com.google.gson.Gson;

import nice.mob.soft.bean.VIPFilterBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigManager;

public class LoadVipTask implements Runnable {

    public final VipFilterManager owner;
    public final Context context;

    public LoadVipTask(VipFilterManager vipFilterManager, Context context) {
        this.owner = vipFilterManager;
        this.context = context;
    }

    @Override
    public void run() {
        JSONObject json = ConfigManager.loadConfig(context, "vip_filter_config.json");
        JSONArray lock_list = null;
        try {
            lock_list = json.getJSONArray("lock_list");
            Gson jsonParser = new Gson();
            // The list is cleared only after lock_list was found, so a missing array keeps the old
            // list. An error on a later element leaves a partial list.
            owner.vipFilters.clear();

            for (int i = 0; i < lock_list.length(); i++) {
                String s = lock_list.getJSONObject(i).toString();
                VIPFilterBean vipFilterBean = jsonParser.fromJson(s, VIPFilterBean.class);
                owner.vipFilters.add(vipFilterBean);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
