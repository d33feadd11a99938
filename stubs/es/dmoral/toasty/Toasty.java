/*
 * Ignores withIcon and shows a plain system Toast without Toasty's tinted info background or icon;
 * Config only sets the typeface and text size that later toasts use.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Replacement for the Toasty library (not served by any registry): the members the app calls,
 * showing a plain Toast in the configured typeface and text size.
 */
public class Toasty {

    private static Typeface typeface = Typeface.DEFAULT;
    private static int textSize = 16;

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        TextView text = view == null ? null : (TextView) view.findViewById(android.R.id.message);
        if (text != null) {
            text.setTypeface(typeface);
            text.setTextSize(textSize);
        }
        return toast;
    }

    public static class Config {

        private Typeface typeface = Toasty.typeface;
        private int textSize = Toasty.textSize;

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.typeface = typeface;
            Toasty.textSize = textSize;
        }
    }
}
