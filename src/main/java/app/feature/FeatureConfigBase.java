/*
 * Holds the shared state for a feature configuration and reacts to config-file change
 * notifications. When the object is active and the changed name matches, it clears the manager's
 * ready flag and reloads on a new background thread through FeatureConfigLoader.
 */
package app.feature;

import android.content.Context;

import app.config.ConfigObserver;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class FeatureConfigBase extends ConfigObserver {
    public Context context;
    public boolean active;
    public ConcurrentHashMap<String, JSONObject> configCache = new ConcurrentHashMap<>();

    // Reloads the product configuration in the background when its file has changed
    @Override
    public void onChanged(String configFileName) {
        if (active) {
            FeatureProductManager manager = (FeatureProductManager) this;
            // The match is a substring test against the manager's own file name. The cast above
            // assumes this object is a FeatureProductManager.
            if (manager.configFileName.contains(configFileName)) {
                // Cleared before the thread starts, so callers see the config as not ready until
                // the loader sets ready again.
                manager.ready = false;
                new Thread(new FeatureConfigLoader(manager, context)).start();
            }
        }
    }
}
