/*
 * Shows a hint dialog placed at posX and posY from the window's top-left corner, with no title,
 * full-screen styling and no visible dimming.
 */
package app.ui.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

public class LongPressHintFragment extends DialogFragment {

    /**
     * Pixel offsets read in onCreateView, so they must be set before show.
     */
    public int posX;
    public int posY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_PopDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.layout_long_press_hint, container, false);

        Window window = getDialog().getWindow();
        if (window != null) {
            // LEFT | TOP gravity makes lp.x and lp.y offsets from the top-left corner.
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = posX; // 新位置X坐标
            lp.y = posY; // 新位置Y坐标
            window.setAttributes(lp);
        }
        ScreenUtils.setFullScreen(getDialog());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0;
            // Dimming is enabled but with amount 0, so nothing behind the dialog is darkened.
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Exceptions from super.show, such as showing after state is saved, are printed and
            // not rethrown.
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
