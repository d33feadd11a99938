/*
 * Keeps config-delivered records and localized texts for one adapter's file in the LitePal
 * database and serves them back. refresh() queues work on a single worker thread that loads the
 * file's JSON through ConfigManager. When its MD5 matches the one stored for that file, the import
 * is skipped. Otherwise the texts under "localizable" are upserted, and each key's items from the
 * adapter are merged into DeltaModel rows by identity. It then reloads all stored texts into
 * localizedTexts and posts the listener on the handler. queryItems, getKeys and getLocalizedText
 * read the results, and adapter must be set first.
 */
package app.delta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import app.util.ScreenUtils;

import com.google.gson.Gson;

import app.config.ConfigManager;

import io.peach.api.model.DeltaModel;
import io.peach.api.model.LocalizableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Delta Update
 */
public class DeltaManager {

    /**
     * Supplies the file name, per-key item class, identity and data extraction; queryItems,
     * getKeys and refresh throw while it is null.
     */
    public DeltaAdapter adapter;
    public DeltaLoadListener listener;
    /**
     * When true, refresh empties localizedTexts before refilling it, so languages no longer stored
     * disappear; it is left untouched if the file has no stored texts.
     */
    public boolean clearOnLoad;
    /**
     * Maps each parsed stored item to its row during one key's merge; lookups use the same
     * instances that were put in, so item classes need no equals override.
     */
    public HashMap<Object, DeltaModel> modelsByItem = new HashMap<>();
    /**
     * Runs the refreshes one after another, so two never share modelsByItem or the same rows.
     */
    public ExecutorService refreshes = Executors.newSingleThreadExecutor();
    /**
     * The no-argument constructor binds to the creating thread's Looper, so the listener runs on
     * that thread and the manager must be built on a thread that has one.
     */
    public Handler handler = new Handler();
    /**
     * Language tag to key to text; read and rebuilt only under the manager's lock.
     */
    public HashMap<String, HashMap<String, String>> localizedTexts = new HashMap<>();
    public Context context;

    public DeltaManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no row exists, otherwise the parsed items newest date first, skipping rows
     * with an empty item.
     */
    public <T> List<T> queryItems(String key, Class<T> clz) {
        if (adapter == null) {
            throw new RuntimeException("DeltaAdapter is NULL!");
        }

        List<DeltaModel> list = LitePal
                .where("file=? and key=?", adapter.file(), key)
                .order("date DESC")
                .find(DeltaModel.class);
        if (list == null || list.size() <= 0) {
            return null;
        }
        Gson parser = new Gson();
        ArrayList<T> items = new ArrayList<>();
        for (DeltaModel model : list) {
            String item = model.getItem();
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            items.add(parser.fromJson(item, clz));
        }
        return items;
    }

    /**
     * For example zh-CN gives zh-Hans, zh-TW or a zh locale without country gives zh-Hant, and
     * en-US gives Base.
     */
    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String region = locale.getCountry();
        if ("zh".equals(language)) {
            if ("CN".equals(region)) {
                return "zh-Hans";
            } else {
                return "zh-Hant";
            }
        }
        return "Base";
    }

    public String getLocalizedText(String language, String key) {
        String text;
        synchronized (this) {
            HashMap<String, String> hashmap = localizedTexts.get(language);
            text = null;
            if (hashmap != null) {
                text = hashmap.get(key);
            }
        }
        // Falls back to the key itself when the language, the key or its text is missing or empty.
        return TextUtils.isEmpty(text) ? key : text;
    }

    /**
     * Distinct keys in row order, or null when the file has no rows; the contains check makes this
     * quadratic in the row count.
     */
    public List<String> getKeys() {
        if (adapter == null) {
            throw new RuntimeException("DeltaAdapter is NULL!");
        }

        List<DeltaModel> list = LitePal.where("file=?", adapter.file()).find(DeltaModel.class);
        if (list == null || list.size() <= 0) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (DeltaModel model : list) {
            if (keys.contains(model.getKey())) {
                continue;
            }
            keys.add(model.getKey());
        }
        return keys;
    }

    /**
     * Runs on the refreshes thread; a call made while another refresh runs waits for it to finish.
     */
    public void refresh() {
        // Checked on the caller's thread so misuse fails at once, unlike the file check inside the
        // task.
        if (context == null) {
            throw new RuntimeException("DeltaManager: init() method not be called.");
        }
        if (adapter == null) {
            throw new RuntimeException("DeltaManager setAdapter() method not be called.");
        }
        refreshes.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adapter.file())) {
                    // Thrown on the worker thread, so it ends that task instead of reaching the
                    // caller of refresh.
                    throw new RuntimeException("DeltaAdapter.file is NULL!");
                }
                // A null config skips the import but still reloads stored texts and notifies the
                // listener.
                JSONObject json = ConfigManager.loadConfig(context, adapter.file());
                update:
                if (json != null) {

                    // The hash is stored only once the import has run through (below), so a
                    // content change whose import stops partway is imported on the next refresh.
                    SharedPreferences preference = context.getSharedPreferences("default_delta", Context.MODE_PRIVATE);
                    String deltaMD5 = preference.getString(adapter.file(), null);
                    String jsonMD5 = ScreenUtils.md5(json.toString());
                    if (!TextUtils.isEmpty(deltaMD5) && deltaMD5.equals(jsonMD5)) {
                        // Unchanged since the last refresh, skip the update
                        break update;
                    }

                    try {
                        // Throws when the key is missing; the catch below then lets the data
                        // import go on, keeping any texts saved before a failure.
                        JSONObject localizable = json.getJSONObject("localizable");
                        Iterator<String> langKeys = localizable.keys();
                        while (langKeys.hasNext()) {
                            String langKey = langKeys.next();
                            JSONObject items = localizable.getJSONObject(langKey);
                            Iterator<String> itemKeys = items.keys();
                            while (itemKeys.hasNext()) {
                                String itemKey = itemKeys.next();
                                String itemVal = items.getString(itemKey);
                                // Upsert keyed by file, language and key, so a later refresh
                                // overwrites the text instead of adding a row.
                                LocalizableModel model = LitePal
                                        .where("file=? and language=? and key=?", adapter.file(), langKey, itemKey)
                                        .findFirst(LocalizableModel.class);
                                if (model == null) {
                                    model = new LocalizableModel();
                                    model.setFile(adapter.file());
                                    model.setLanguage(langKey);
                                    model.setKey(itemKey);
                                    model.setText(itemVal);
                                    model.save();
                                } else {
                                    model.setText(itemVal);
                                    model.update(model.getId());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    HashMap<String, List<Object>> data = adapter.getData(json);
                    if (data != null) {
                        for (String key : data.keySet()) {
                            List<Object> items = data.get(key);
                            // Reversed so the first item is saved last: [A, B, C] becomes C, B, A
                            // saved at t1 ≤ t2 ≤ t3, and queryItems' date DESC returns A, B, C,
                            // with items saved in the same millisecond tied.
                            if (items != null) Collections.reverse(items);
                            List<DeltaModel> models = LitePal
                                    .where("file=? and key=?", adapter.file(), key)
                                    .find(DeltaModel.class);
                            if (models != null && models.size() > 0) {
                                List<Object> storedItems = new ArrayList<>();

                                Gson parser = new Gson();
                                modelsByItem.clear();
                                for (DeltaModel model : models) {
                                    Object object = parser.fromJson(model.getItem(), adapter.type(key));
                                    storedItems.add(object);
                                    modelsByItem.put(object, model);
                                }
                                // Each incoming item is matched against every stored row by
                                // identity; an empty identity never matches and always adds a row.
                                // Two incoming items with one identity update the same row, while
                                // without a stored match both are inserted.
                                for (Object item : items) {
                                    boolean finded = false;
                                    for (Object storedItem : storedItems) {
                                        String identity = adapter.identity(item);
                                        String storedIdentity = adapter.identity(storedItem);
                                        if (!TextUtils.isEmpty(identity) && identity.equals(storedIdentity)) {
                                            DeltaModel model = modelsByItem.get(storedItem);
                                            if (model != null) {
                                                // Only the item changes; the row keeps its date, and
                                                // with it its place in queryItems' order.
                                                model.setItem(parser.toJson(item));
                                                model.update(model.getId());
                                            }
                                            finded = true;
                                            break;
                                        }
                                    }
                                    if (!finded) {
                                        DeltaModel model = new DeltaModel();
                                        model.setFile(adapter.file());
                                        model.setKey(key);
                                        model.setItem(parser.toJson(item));
                                        model.setDate(System.currentTimeMillis());
                                        model.save();
                                    }
                                }
                                modelsByItem.clear();
                            } else {
                                Gson parser = new Gson();
                                for (Object item : items) {
                                    DeltaModel model = new DeltaModel();
                                    model.setFile(adapter.file());
                                    model.setKey(key);
                                    model.setItem(parser.toJson(item));
                                    model.setDate(System.currentTimeMillis());
                                    model.save();
                                }
                            }

                        }
                    }
                    // Stored with apply, which writes in the background.
                    preference.edit().putString(adapter.file(), jsonMD5).apply();
                }

                // Same monitor as getLocalizedText, so a reader never sees the map half cleared.
                synchronized (DeltaManager.this) {
                    List<LocalizableModel> list = LitePal.where("file=?", adapter.file()).find(LocalizableModel.class);
                    if (list != null && list.size() != 0) {
                        if (clearOnLoad) localizedTexts.clear();
                        for (LocalizableModel model : list) {
                            String language = model.getLanguage();
                            if (TextUtils.isEmpty(language)) continue;
                            if (!localizedTexts.containsKey(language)) {
                                localizedTexts.put(language, new HashMap<>());
                            }
                            HashMap<String, String> hashmap = localizedTexts.get(language);
                            if (hashmap != null) {
                                hashmap.put(model.getKey(), model.getText());
                            }
                        }
                    }
                }

                // Posted after every refresh, including skipped imports, on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadFinished();
                        }
                    }
                });
            }
        });
    }

}
