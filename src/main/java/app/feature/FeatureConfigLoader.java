/*
 * Background job that reads the product config file and publishes the result on the manager. It
 * loads the JSON through ConfigManager, builds a fresh ProductConfig from optional top-level keys
 * and a product list, and replaces manager.productConfig with it. It then copies each per-language
 * string table into the manager's configCache. The manager's configLock is held while all of this
 * is built, and the ready flag is set at the end. Each key is read in its own try block, so one
 * malformed value leaves that field unset without stopping the rest.
 */
package app.feature;

import android.content.Context;

import app.config.ConfigManager;
import app.main.core.store.feature.ProductConfig;
import log.Log2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureConfigLoader implements Runnable {
    public final FeatureProductManager manager;
    public final Context context;

    public FeatureConfigLoader(FeatureProductManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        // A null result skips all parsing and locking, but ready is still set to true at the end.
        JSONObject loadedJson = ConfigManager.loadConfig(this.context, this.manager.configFileName);
        Log2.error("" + loadedJson);
        if (loadedJson != null) {
            // Held from here to the unlock below, covering both the productConfig swap and the
            // cache writes.
            this.manager.configLock.lock();
            // A new object is filled rather than the current one being edited, so readers holding
            // the old productConfig never see a half-built one.
            ProductConfig config = new ProductConfig();
            if (loadedJson.has("titleKey")) {
                try {
                    config.title1 = loadedJson.getString("titleKey");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("titleColor")) {
                try {
                    String colorVal = loadedJson.getString("titleColor");
                    // Colors may be written with or without the leading hash. For example,
                    // "ff8800" becomes "#ff8800", while "#ff8800" is kept as is.
                    if (!colorVal.startsWith("#")) {
                        colorVal = "#" + colorVal;
                    }
                    config.title1Color = colorVal;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("subTitleKey")) {
                try {
                    config.title2 = loadedJson.getString("subTitleKey");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("subTitleColor")) {
                try {
                    String colorVal = loadedJson.getString("subTitleColor");
                    if (!colorVal.startsWith("#")) {
                        colorVal = "#" + colorVal;
                    }
                    config.title2Color = colorVal;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("cancelButtonTextKey")) {
                try {
                    config.cancelText = loadedJson.getString("cancelButtonTextKey");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("cancelButtonTextColor")) {
                try {
                    loadedJson.getString("cancelButtonTextColor").startsWith("#");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("subsInfoTextKey")) {
                try {
                    config.subsInfoText = loadedJson.getString("subsInfoTextKey");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("subsInfoTextColor")) {
                try {
                    loadedJson.getString("subsInfoTextColor").startsWith("#");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("subsInfoUrl")) {
                try {
                    config.subsUrl = loadedJson.getString("subsInfoUrl");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            if (loadedJson.has("productList")) {
                // Entries are appended in array order, so product order follows the file.
                ArrayList<ProductConfig.ProductEntry> productList = new ArrayList<>();
                try {
                    JSONArray jsonArray = loadedJson.getJSONArray("productList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An element that is not a JSON object is logged and skipped; the loop
                        // goes on with the next index.
                        JSONObject productObj = null;
                        try {
                            productObj = jsonArray.getJSONObject(i);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        if (productObj != null) {
                            // The entry is added even if some of its keys are missing; absent
                            // fields keep ProductEntry's defaults.
                            ProductConfig.ProductEntry product = new ProductConfig.ProductEntry();
                            if (productObj.has("productId")) {
                                try {
                                    product.productId = productObj.getString("productId");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (productObj.has("productDescKey")) {
                                try {
                                    product.title = productObj.getString("productDescKey");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (productObj.has("productSubDescKey")) {
                                try {
                                    product.buttonText = productObj.getString("productSubDescKey");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            productList.add(product);
                        }
                    }
                    // Only assigned if reading the array succeeded; otherwise config.products
                    // keeps its default.
                    config.products = productList;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Published before the localizable tables are parsed, while the lock is still held.
            manager.productConfig = config;

            // Each key of "localizable" is a language tag such as "en" or "zh-TW", mapped to a
            // table of strings. Only object values are stored. Entries are only put, never
            // removed, so a language dropped from a newer file keeps its earlier table in the
            // cache.
            if (loadedJson.has("localizable")) {
                try {
                    JSONObject localizable = loadedJson.getJSONObject("localizable");
                    Iterator<String> keys = localizable.keys();
                    while (keys.hasNext()) {
                        String language = keys.next();
                        try {
                            Object value = localizable.get(language);
                            if (value instanceof JSONObject) {
                                manager.configCache.put(language, (JSONObject) value);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            this.manager.configLock.unlock();
        }
        // Set whether or not a config was loaded, ending the not-ready window that onChanged
        // opened.
        this.manager.ready = true;
    }
}
