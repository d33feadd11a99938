/*
 * Loads the music and sound catalogs through two DeltaManager objects and serves them by category,
 * caching the category keys and per-category item lists. init must run before any getter, since it
 * creates both managers, attaches the adapters that parse each response into Music or Sound
 * objects, and starts the first refresh. When a load finishes, its listener either refreshes once
 * more if a reload was flagged, or clears the caches, marks that catalog loaded and posts a loaded
 * event on the default EventBus. instance() creates one shared object lazily.
 */
package nice.mob.soft.resource;

import android.content.Context;

import app.core.init.event.MusicLoadedEvent;
import app.model.sticker.SoundsLoadedEvent;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import log.Log2;
import app.delta.DeltaAdapter;
import app.delta.DeltaLoadListener;
import app.delta.DeltaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeltaFactory {

    /**
     * Set to true only after a load finishes with no pending reload; nothing here resets it to
     * false.
     */
    public boolean isMusicLoaded;
    /**
     * Set by setMusicReload, then read and cleared by the music listener when the current load
     * finishes.
     */
    public boolean isMusicReload;

    public boolean isSoundLoaded;
    public boolean isSoundReload;

    public DeltaManager mMusicDeltaManager;
    public DeltaManager mSoundDeltaManager;
    /**
     * Per-category caches, filled on demand by getMusicList and getSoundList and emptied when a
     * load completes.
     */
    public HashMap<String, List<Music>> mMusicMap = new HashMap<>();
    public HashMap<String, List<Sound>> mSoundMap = new HashMap<>();
    /**
     * A null value means the next getAll...Category call fetches the keys from the manager.
     */
    public List<String> mMusicKeys;
    public List<String> mSoundKeys;

    /**
     * Declared volatile so that the double-checked locking in instance() gives other threads a
     * fully constructed object.
     */
    public static volatile DeltaFactory instance;

    public static DeltaFactory instance() {
        if (instance == null)
            synchronized (DeltaFactory.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null)
                    instance = new DeltaFactory();
            }
        return instance;
    }

    public void init(Context context){
        mMusicDeltaManager = new DeltaManager(context);
        mMusicDeltaManager.adapter = new MusicDeltaAdapter();
        mMusicDeltaManager.listener = new DeltaLoadListener() {
            @Override
            public void onLoadFinished() {
                // a reload was requested meanwhile: load once more before publishing
                if (isMusicReload){
                    // Clearing the flag first means the following onLoadFinished publishes, unless
                    // setMusicReload is called again in between.
                    isMusicReload = false;
                    mMusicDeltaManager.clearOnLoad = true;
                    mMusicDeltaManager.refresh();
                }else {
                    // The caches are reset before the event is posted, so subscribers that query
                    // at once get lists from the new data, not stale ones.
                    mMusicKeys = null;
                    mMusicMap.clear();
                    isMusicLoaded = true;
                    EventBus.getDefault().post(new MusicLoadedEvent());
                }
            }
        };
        // The listener is attached before this call, so the end of the first load is handled by
        // it.
        mMusicDeltaManager.refresh();

        mSoundDeltaManager = new DeltaManager(context);
        mSoundDeltaManager.adapter = new SoundDeltaAdapter(context);
        mSoundDeltaManager.listener = new DeltaLoadListener() {
            @Override
            public void onLoadFinished() {
                // a reload was requested meanwhile: load once more before publishing
                if (isSoundReload){
                    isSoundReload = false;
                    mSoundDeltaManager.clearOnLoad = true;
                    mSoundDeltaManager.refresh();
                }else {
                    // As for music: the getters query the newly loaded data again.
                    mSoundKeys = null;
                    mSoundMap.clear();
                    isSoundLoaded = true;
                    EventBus.getDefault().post(new SoundsLoadedEvent());
                }
            }
        };
        mSoundDeltaManager.refresh();
    }

    /**
     * Returns the cached key list and asks the manager only when the cache is null, which happens
     * on the first call and after each completed load. If getKeys returns null, the next call asks
     * again.
     */
    public List<String> getAllMusicCategory(){
        if (mMusicKeys == null)
            mMusicKeys = mMusicDeltaManager.getKeys();
        return mMusicKeys;
   }

    public List<String> getAllSoundCategory(){
        if (mSoundKeys == null)
            mSoundKeys = mSoundDeltaManager.getKeys();
        return mSoundKeys;
    }

    public String getLocalLanguageForMusic(){
       return mMusicDeltaManager.getLocaleTag();
    }

    public String getLocalLanguageForSound(){
        return mSoundDeltaManager.getLocaleTag();
    }

    public String getLocalizableStringForMusic(String language, String key){
        return mMusicDeltaManager.getLocalizedText(language, key);
    }

    /**
     * Queries the manager only on a cache miss. A null result is never stored, so an unknown key
     * is queried on every call. Otherwise the same list object comes back on each call until a
     * completed load clears the map.
     */
    public List<Music> getMusicList(String categoryKey){
        if (mMusicMap.get(categoryKey) == null)
            mMusicMap.put( categoryKey , mMusicDeltaManager.queryItems(categoryKey,Music.class));
        return mMusicMap.get(categoryKey);
    }

    /**
     * Uses the same caching as getMusicList, with the sound manager and sound map.
     */
    public List<Sound> getSoundList(String categoryKey){
        if (mSoundMap.get(categoryKey) == null)
            mSoundMap.put( categoryKey , mSoundDeltaManager.queryItems(categoryKey,Sound.class));
        return mSoundMap.get(categoryKey);
    }

    public String getLocalizableStringForSound(String language, String key){
        return mSoundDeltaManager.getLocalizedText(language, key);
    }

    public boolean isMusicLoaded() {
        return isMusicLoaded;
    }

    public boolean isSoundLoaded() {
        return isSoundLoaded;
    }

    private boolean isMusicReload() {
        return isMusicReload;
    }

    private boolean isSoundReload() {
        return isSoundReload;
    }

    /**
     * Only sets the flag. The extra refresh is started from the music listener when a load next
     * finishes.
     */
    public void setMusicReload(){
        isMusicReload = true;
    }

    public void setSoundReload(){
        isSoundReload = true;
    }

    /**
     * Tells the music manager its file name, that every category holds Music, that items are
     * identified by name, and how to turn a response into category lists.
     */
    public class MusicDeltaAdapter extends DeltaAdapter {
        public static final String FILE = "music_dat.json";

        private MusicDeltaAdapter() {
        }

        @Override
        public String file() {
            return FILE;
        }

        @Override
        public Class type(String key) {
            return Music.class;
        }

        @Override
        public String identity(Object item) {
            // Items of any other type yield a null identity.
            if (item instanceof Music) {
                return ((Music) item).getName();
            }
            return null;
        }

        /**
         * Walks the keys of the response's "category" object. Each key maps to an array whose
         * objects Gson turns into Music tagged with that key; the LinkedHashMap keeps the keys in
         * iteration order. For example, {"category":{"pop":[{…},{…}]}} gives "pop" mapped to two
         * Music items. A missing or non-array entry throws JSONException, which is printed, and
         * the method then returns null rather than a partial map.
         */
        @Override
        public HashMap<String, List<Object>> getData(JSONObject response) {
            Gson jsonParser = new Gson();
            try {
                Log2.warn(response.toString());
                JSONObject category = response.getJSONObject("category");
                Log2.error(category+"");
                LinkedHashMap<String, List<Object>> result = new LinkedHashMap<>();
                Iterator<String> keys = category.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    List<Object> list = new ArrayList<>();
                    JSONArray jsonArray = category.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject unit = jsonArray.getJSONObject(i);
                        Music music = jsonParser.fromJson(unit.toString(), Music.class);
                        // Set after parsing, so the item records the key it was listed under and
                        // overwrites any value that came from the JSON.
                        music.setCategoryKey(key);
                        list.add(music);
                    }
                    result.put(key, list);
                }
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Mirrors the music adapter, but reads sound_dat.json and builds Sound items; it also keeps
     * the Context it was created with.
     */
    public class SoundDeltaAdapter extends DeltaAdapter {
        public static final String FILE = "sound_dat.json";
        public Context mContext;

        private SoundDeltaAdapter(Context context) {
            mContext = context;
        }

        @Override
        public String file() {
            return FILE;
        }

        @Override
        public Class type(String key) {
            return Sound.class;
        }

        @Override
        public String identity(Object item) {
            if (item instanceof Sound) {
                return ((Sound) item).getName();
            }
            return null;
        }

        /**
         * Parses the same response shape as the music adapter, without logging, and returns null
         * on JSONException.
         */
        @Override
        public HashMap<String, List<Object>> getData(JSONObject response) {
            Gson jsonParser = new Gson();
            try {
                JSONObject category = response.getJSONObject("category");
                LinkedHashMap<String, List<Object>> result = new LinkedHashMap<>();
                Iterator<String> keys = category.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    List<Object> list = new ArrayList<>();
                    JSONArray jsonArray = category.getJSONArray(key);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject unit = jsonArray.getJSONObject(i);
                        Sound sound = jsonParser.fromJson(unit.toString(), Sound.class);
                        // Tags each parsed sound with the category key it came from, overwriting
                        // any parsed value.
                        sound.setCategoryKey(key);
                        list.add(sound);
                    }
                    result.put(key, list);
                }
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
