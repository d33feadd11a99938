/*
 * Replaces three GLES20 calls for Robolectric. Uniform locations are handed out per program and
 * name from a shared list, and glUniform1f and glUniformMatrix3fv store their last value as text
 * under that location, where valueOf reads it back. Both collections are static, so they persist
 * across every filter drawn in a test.
 */
package app.effect.manager;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test host: Robolectric's GLES20 draws nothing; this one also gives each program's uniform its
 * own location and keeps the last value set at each location.
 */
@Implements(GLES20.class)
public class RecordingGl extends ShadowGLES20 {
    public static final List<String> names = new CopyOnWriteArrayList<>();
    public static final Map<Integer, String> uniforms = new ConcurrentHashMap<>();

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        String key = program + "/" + name;
        if (!names.contains(key)) {
            names.add(key);
        }
        // The location is the key's index plus one, so a program and name always get the same
        // location and locations start at 1.
        return names.indexOf(key) + 1;
    }

    @Implementation
    protected static void glUniform1f(int location, float value) {
        uniforms.put(location, String.valueOf(value));
    }

    @Implementation
    protected static void glUniformMatrix3fv(int location, int count, boolean transpose,
                                             float[] value, int offset) {
        uniforms.put(location, Arrays.toString(value));
    }

    public static String valueOf(int program, String name) {
        return uniforms.get(glGetUniformLocation(program, name));
    }
}
