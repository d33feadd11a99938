/*
 * EventBus event for a config file being skipped or changed.
 */
package app.config.event;

public class ConfigEvent {

    /**
     * ConfigManager posts TYPE_SKIP when the local copy matches the server and TYPE_CHANGED from
     * notifyChanged.
     */
    public static final int TYPE_SKIP = 0;
    public static final int TYPE_CHANGED = 1;

    public ConfigEvent(String fileName, int type) {

    }
}
