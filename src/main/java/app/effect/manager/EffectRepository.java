/*
 * Loads effect descriptions from a JSON array in the app's assets configs folder and serves them
 * grouped by category. The first getEffects call that finds the map empty reads configFileName
 * through readAsset, converts each array element to EffectInfo with Gson and groups them by their
 * category field. Later calls read straight from the map. context and configFileName must be set
 * on the shared instance before that first call.
 */
package app.effect.manager;

import android.content.Context;
import android.text.TextUtils;

import com.prilaren.nineties.model.EffectInfo;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EffectRepository {

    public static EffectRepository instance;

    public String configFileName;
    /**
     * Maps category to effects; it stays empty until a load succeeds, so getEffects tries the load
     * again on its next call.
     */
    public Map<String, ArrayList<EffectInfo>> effectsByCategory = new HashMap<>();
    public Context context;

    /**
     * Returns the cached list itself for a known category, so changes a caller makes persist; an
     * unknown category or a failed load gets a fresh empty list.
     */
    public List<EffectInfo> getEffects(String category) {
        boolean ok = effectsByCategory != null && !effectsByCategory.isEmpty();

        if(!ok) {
            try {
                String configFileJson = readAsset(context, configFileName);
                if(!TextUtils.isEmpty(configFileJson)) {
                    JSONArray effectsArray = new JSONArray(configFileJson);

                    // All elements are parsed before any are grouped, so a bad element throws
                    // before the map is touched, and the next call starts again from an empty map.
                    List<EffectInfo> effectInfoList = new ArrayList<>();
                    Gson parser = new Gson();
                    for(int i = 0; i < effectsArray.length(); i++) {
                        JSONObject el = effectsArray.getJSONObject(i);
                        EffectInfo effectInfo = parser.fromJson(el.toString(),
                                EffectInfo.class);
                        effectInfoList.add(effectInfo);
                    }

                    if(effectsByCategory == null) {
                        effectsByCategory = new HashMap<>();
                    }

                    for(EffectInfo effectInfo: effectInfoList) {
                        if(effectsByCategory.containsKey(effectInfo.category)) {
                            effectsByCategory.get(effectInfo.category).add(effectInfo);
                        } else {
                            ArrayList<EffectInfo> effectInfos = new ArrayList<>();
                            effectInfos.add(effectInfo);
                            effectsByCategory.put(effectInfo.category, effectInfos);
                        }
                    }

                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
        }

        if(ok && effectsByCategory.containsKey(category)) {
            return effectsByCategory.get(category);
        } else {
            return new ArrayList<>();
        }
    }

    public static EffectRepository getInstance() {
        if (instance == null) {
            synchronized (EffectRepository.class) {
                if (instance == null) {
                    instance = new EffectRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the file's text decoded as UTF-8, or null if it cannot be opened or read; the buffer
     * is sized from available() and filled by a single read call.
     */
    public final String readAsset(Context context, String name) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("configs/" + name);
            int size = inputStream.available();

            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
