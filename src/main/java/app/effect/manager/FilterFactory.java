/*
 * Builds EffectFilter objects from effect ids, and createFilter wraps every result in a
 * FilterGroup. Ids in supportedNames map to built-in filter classes or shader files, and any other
 * id is treated as the name of a shader file read by loadShaderFile. loadShaderFile falls back to
 * a plain EffectFilter whenever no non-empty shader source is found.
 */
package app.effect.manager;

import android.content.Context;

import app.init.App;
import app.effect.core.shader.filter.BlurFilter;
import app.shader.filter.DazzlingFilter;
import app.effect.core.shader.filter.PreBlurFilter;
import app.effect.core.shader.filter.ShaderSourceFilter;
import app.shader.filter.SpookyFilter;
import app.effect.core.shader.filter.VcrDistortionFilter;
import app.effect.core.shader.filter.VhsStreakFilter;
import app.shader.filter.WeirdFilter;

import app.effect.core.shader.EffectFilter;
import app.effect.core.shader.FilterGroup;

import app.util.ScreenUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FilterFactory {
    /**
     * Ids with dedicated handling in createFilter; those without a case in its switch, such as
     * lowpass or sketch, still get a plain EffectFilter, not a shader-file lookup.
     */
    public static final List<String> supportedNames;

    static {
        supportedNames = new ArrayList<>();
        supportedNames.add("Dazzling");
        supportedNames.add("Weird");
        supportedNames.add("Spooky");
        supportedNames.add("Vcrdistortion");
        supportedNames.add("lowpass");
        supportedNames.add("darkpass");
        supportedNames.add("sketch");
        supportedNames.add("Venue");
        supportedNames.add("VHSStreak");
        supportedNames.add("OldTV");
        supportedNames.add("Blur");
        supportedNames.add("Visions");
        supportedNames.add("Dot");
        supportedNames.add("bnw");
        supportedNames.add("Luminance");
        supportedNames.add("Scanvibrate2");
        supportedNames.add("VHSStreak");
    }

    /**
     * Looks for the shader text in three places and stops at the first that opens: the asset at
     * shaderName, then the app's private file of that name, then the asset under shaders/. A null
     * or empty name, no match, a read error or an empty file each give a plain EffectFilter.
     */
    public static EffectFilter loadShaderFile(String shaderName) {
        if (shaderName == null || shaderName.equals("")) {
            return new EffectFilter();
        }

        // Depends on App.instance having its application set before any filter is created.
        Context context = App.instance.application;

        InputStream input = null;
        try {
            input = context.getAssets().open(shaderName);
        } catch (Exception ex) {
            try {
                input = context.openFileInput(shaderName);
            } catch (Exception e) { }
        }

        if (input == null) {
            try {
                input = context.getAssets().open("shaders/".concat(shaderName));
            } catch (Exception ex) { }
        }

        String code = null;
        if (input != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder buffer = new StringBuilder();
            String line;
            try {
                // Lines are rejoined with a newline, so the source ends with one even when the
                // file does not.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append('\n');
                }
                code = buffer.toString();
            } catch (IOException ex) {
            } finally {
                ScreenUtils.closeQuietly(reader);
            }
        }

        if (code == null || code.equals("")) {
            return new EffectFilter();
        }
        return new ShaderSourceFilter(code) ;
    }

    /**
     * A Blur id gives PreBlurFilter followed by BlurFilter with 20, and Scanvibrate2 chains the
     * NoiseLine and WavyTwist shader files in that order. Other listed ids get their filter class
     * or, with no case, a plain EffectFilter.
     */
    public static EffectFilter createFilter(String id) {
        if (supportedNames.contains(id)) {
            FilterGroup group = new FilterGroup(null);
            EffectFilter filter;
            if (id.equals("Blur")) {
                group.addFilter(new PreBlurFilter());
                filter = new BlurFilter(20.f);
            } else {
                switch (id) {
                    case "Vcrdistortion":
                        filter = new VcrDistortionFilter();
                        break;
                    case "Dazzling":
                        filter = new DazzlingFilter();
                        break;
                    case "Weird":
                        filter = new WeirdFilter();
                        break;
                    case "Spooky":
                        filter = new SpookyFilter();
                        break;
                    case "Scanvibrate2":
                        filter = loadShaderFile("NoiseLine");
                        group.addFilter(filter);

                        filter = loadShaderFile("WavyTwist");
                        break;
                    case "VHSStreak":
                        filter = new VhsStreakFilter();
                        break;
                    default:
                        filter = new EffectFilter();
                        break;
                }
            }

            // The last filter picked is always added last, after any filter added above for Blur
            // or Scanvibrate2.
            group.addFilter(filter);
            return group;
        } else {
            // Unknown ids go straight to loadShaderFile, so a missing file yields a group holding
            // only a plain EffectFilter.
            FilterGroup group = new FilterGroup(null);
            group.addFilter(loadShaderFile(id));
            return group;
        }
    }
}
