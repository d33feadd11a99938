/*
 * Handles the manifest request. A failure clears owner.updating and posts a ConfigEvent with an
 * empty name and code -1. A non-empty response is parsed by a FileListTask on a new thread.
 */
package app.config;

import android.text.TextUtils;

import app.config.event.ConfigEvent;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

import log.Log2;

public class VersionCheckCallback extends StringCallback {

    public final ConfigManager owner;

    public VersionCheckCallback(ConfigManager owner) {
        this.owner = owner;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        Log2.error("h[onError]" + e.toString());
        owner.updating = false;
        EventBus.getDefault().post(new ConfigEvent("", -1));
    }

    @Override
    public void onResponse(String response, int id) {
        // updating is set even when the response is empty and no task starts.
        owner.updating = true;
        if (!TextUtils.isEmpty(response)) {
            Log2.error("h[onResponse]" + response);
            new Thread(new FileListTask(owner, response)).start();
        }
    }

}
