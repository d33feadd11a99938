/*
 * Persists a SharedPreferences.Editor through apply() when that method was found at class load,
 * and through a synchronous commit() otherwise. The reflective lookup runs once in the static
 * initializer, and every call shares its result.
 */
package app.config;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorApplier {

    public static final Method applyMethod;

    static {
        // looked up reflectively; null when the editor has no apply()
        Method method;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        applyMethod = method;
    }

    public static void applyPreference(SharedPreferences.Editor editor) {
        try {
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                // Returning here skips commit(). A reflection failure falls through the empty
                // catches instead, so the editor is still committed.
                return;
            }
        } catch (IllegalArgumentException ignored) {


        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        // fall back to a synchronous commit
        editor.commit();
    }


}
