/*
 * Singleton that owns the loaded product configuration and answers localized-string lookups from
 * the per-language tables that FeatureConfigLoader puts in configCache. The loader fills
 * productConfig and the cache under configLock and sets ready when it finishes; getLocalizedString
 * reads the cache for the device locale.
 */
package app.feature;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.main.core.store.feature.ProductConfig;

import lib.text.format.util.StringUtils;

public class FeatureProductManager extends FeatureConfigBase {
    /**
     * False while a reload is in progress; set back to true by the loader.
     */
    public boolean ready;
    public String configFileName = "feature_product.json";
    public ProductConfig productConfig;
    public ReentrantLock configLock = new ReentrantLock();

    public static volatile FeatureProductManager instance;

    /**
     * Double-checked locking. The volatile field ensures a thread that sees a non-null instance
     * also sees it fully constructed.
     */
    public static FeatureProductManager getInstance() {
        if (instance == null) {
            synchronized (FeatureProductManager.class) {
                if (instance == null) {
                    instance = new FeatureProductManager();
                }
            }
        }
        return instance;
    }

    /**
     * Maps the device locale to a cache key. Chinese gets a regional key: no country gives
     * "zh-CN", TW or CN keep their country, and any other country, for example HK, is treated as
     * TW. Every other language uses the bare code, such as "en". If that language has a table,
     * only that table is searched, with no "Base" fallback. "Base" is consulted only when the
     * language has no table at all. A missing or empty result returns the key itself.
     */
    public String getLocalizedString(String key) {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if ("zh".equals(language)) {
            if (TextUtils.isEmpty(country)) {
                language = "zh-CN";
            } else {
                if (!"TW".equals(country)) {
                    if (!"CN".equals(country)) {
                        country = "TW";
                    }
                }
                language = StringUtils.concat(language, "-", country);
            }
        }
        JSONObject localizable = this.configCache.get(language);
        String localizedString = null;
        if (localizable != null) {
            if (localizable.has(key)) {
                try {
                    localizedString = localizable.getString(key);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            JSONObject baseJson = this.configCache.get("Base");
            if (baseJson != null && baseJson.has(key)) {
                try {
                    localizedString = baseJson.getString(key);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(localizedString)) {
            return key;
        }
        return localizedString;
    }
}
