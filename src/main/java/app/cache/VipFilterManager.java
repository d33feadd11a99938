/*
 * Singleton that keeps the VIP filter list. It reloads the list on a new thread when enabled and a
 * matching config change arrives, and it answers lock queries for each filter id by scanning the
 * list.
 */
package app.cache;

import android.content.Context;

import app.config.ConfigObserver;

import java.util.ArrayList;

import nice.mob.soft.bean.VIPFilterBean;

public class VipFilterManager extends ConfigObserver {
    public static volatile VipFilterManager instance;

    public Context context;
    public boolean enabled;
    public ArrayList<VIPFilterBean> vipFilters = new ArrayList<VIPFilterBean>();

    public static VipFilterManager getInstance() {
        if(instance == null){
            synchronized (VipFilterManager.class){
                if(instance == null){
                    instance = new VipFilterManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onChanged(String what) {
        if(enabled){
            // Matches when what is any substring of the file name, the empty string included.
            if("vip_filter_config.json".contains(what)){
                new Thread(new LoadVipTask(this, context)).start();
            }
        }
    }

    /**
     * True if any entry has this id and lock type 1. isProLocked is the same test with type 2. An
     * entry with the id but another type doesn't count, and an unknown id gives false.
     */
    public boolean isVipLocked(String fid){
        for (VIPFilterBean vipFilter : vipFilters) {
            if(fid.equals(vipFilter.getId()) && vipFilter.getLockType() == 1) return true;
        }
        return false;
    }

    public boolean isProLocked(String fid){
        for (VIPFilterBean vipFilter : vipFilters) {
            if(fid.equals(vipFilter.getId()) && vipFilter.getLockType() == 2) return true;
        }
        return false;
    }
}
