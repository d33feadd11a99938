/*
 * Template for screens. `onCreate` optionally darkens status-bar icons, inflates the subclass
 * layout and hides an optional loading overlay. It then calls initViews and initData before
 * registering with the default EventBus, which `onDestroy` undoes. Clicks arrive through the final
 * `onClick` and are forwarded as view ids to onViewClick. While the overlay is visible, the back
 * key is blocked or allowed depending on loadingBlocks, and two navigation events finish
 * activities.
 */
package app.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import android.support.v7.app.AppCompatActivity;

import co.musjoy.vidomix.pro.R;

import log.Log2;

import app.model.sticker.BackToHomeEvent;
import app.model.sticker.FinishAllEvent;
import app.store.StoreDialogFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import nice.mob.soft.ui.HomeActivity;

import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public abstract int getLayoutId();

    public abstract void initViews();

    public void initData(Bundle savedInstanceState) {
    }

    /**
     * Read in onCreate, so a subclass must set it in a field initializer or before calling
     * super.onCreate.
     */
    public boolean lightStatusBar = false;

    public View loadingView;
    /**
     * Set by setLoading; when true, the back key still works while the overlay shows.
     */
    public boolean loadingBlocks;

    @Override
    public void onBackPressed() {
        // Back is swallowed only while the overlay exists, is VISIBLE and loadingBlocks is false.
        if (loadingBlocks || loadingView == null || loadingView.getVisibility() != View.VISIBLE) {
            super.onBackPressed();

            getClass().getSimpleName().equals("HomeActivity");
        }
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        if (lightStatusBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            boolean isMeizuFlymeOS = false;
            try {
                // The presence of this method on Build is the vendor check; NoSuchMethodException
                // leaves the flag false.
                Build.class.getMethod("hasSmartBar");
                isMeizuFlymeOS = true;
            } catch (NoSuchMethodException e) {
                // 不是魅族
                e.printStackTrace();
            }
            if (isMeizuFlymeOS) {
                // 设置魅族
                Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                try {
                    Field field1 = WindowManager.LayoutParams.class.getDeclaredField(
                            "MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                    Field field = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                    field1.setAccessible(true);
                    field.setAccessible(true);
                    int value = field1.getInt(null);
                    int origin = field.getInt(lp);
                    // ORs the vendor dark-icon flag into the existing private flags rather than
                    // replacing them.
                    field.setInt(lp, value | origin);
                    window.setAttributes(lp);
                    field1.setAccessible(false);
                    field.setAccessible(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("Xiaomi".equals(Build.MANUFACTURER)) {
                Window window = getWindow();
                Class clazz = window.getClass();
                try {
                    Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                    int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                    // setExtraFlags takes a value and a mask; passing the same flag for both sets
                    // just that bit.
                    Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                    //只需要状态栏字体颜色为暗色（黑色）
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//黑色字体

                } catch (Exception e) {
                    // Any reflection failure is printed, and the screen keeps its default status
                    // bar.
                    e.printStackTrace();
                }
            }
        }

        setContentView(getLayoutId());
        try {
            // The loading view is optional; layouts without it leave loadingView null, which
            // onBackPressed, setLoading and hideLoading each check.
            loadingView = findViewById(R.id.loading);
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }

        initViews();
        initData(saveInstance);
        // Registered after initViews and initData, so subscriber methods run only on a screen that
        // is already set up.
        EventBus.getDefault().register(this);
    }

    public void showStoreDialog(String caller) {
        StoreDialogFragment storeDialog = new StoreDialogFragment();
        Bundle args = new Bundle();
        // -1 is passed as EXTRA_WHAT, and caller is passed through unchanged as EXTRA_CALLER.
        args.putInt("EXTRA_WHAT", -1);
        args.putString("EXTRA_CALLER", caller);
        storeDialog.setArguments(args);
        storeDialog.show(getSupportFragmentManager(), "store");
    }

    @Override
    public final void onClick(View v) {
        onViewClick(v.getId());
    }

    public void onViewClick(int viewId) {
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackToHomeEvent navigation) {
        String current = getClass().getSimpleName();
        String home = HomeActivity.class.getSimpleName();
        // Compared by simple name, so every registered activity except the home screen finishes.
        if (!home.equals(current)) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishAllEvent navigation) {
        finish();
    }

    /**
     * Always shows the overlay. loading true sets it non-clickable and lets back through; false
     * makes it clickable and blocks back.
     */
    public void setLoading(boolean loading) {
        loadingBlocks = loading;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setClickable(!loading);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            // INVISIBLE, not GONE, so the layout space is kept; back works again because the view
            // is no longer VISIBLE.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }
}
