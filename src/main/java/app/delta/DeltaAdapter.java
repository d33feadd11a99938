package app.delta;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the per-file rules for DeltaManager: which config file to read, how to split it into
 * keyed item lists, the class each key's items parse into, and the identity used to match incoming
 * items against stored ones.
 */
public abstract class DeltaAdapter {

    public abstract String file();

    public abstract Class type(String key);

    /**
     * Return null or an empty string when an item has no identity; DeltaManager then never matches
     * it and inserts it as a new row.
     */
    public abstract String identity(Object object); // 唯一标识，用来更新同一条记录

    /**
     * Keys become the DeltaModel key column; a null map skips the item merge, and each list is
     * reversed in place before saving.
     */
    public abstract HashMap<String, List<Object>> getData(JSONObject json);

    /**
     * Parses either a JSON array into one element per entry or a single object into a one-element
     * list. Only a string that starts with a bracket is treated as an array.
     */
    public <T> List<T> fromJson(String json, Class<T> clz) {
        Gson parser = new Gson();
        ArrayList<T> list = new ArrayList<>();
        if (json.trim().startsWith("[")) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(parser.fromJson(array.get(i).toString(), clz));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            list.add(parser.fromJson(json, clz));
        }
        return list;
    }

}
