package nice.mob.soft;

import android.content.Context;
import android.graphics.Typeface;

import app.init.App;

import android.support.multidex.MultiDex;

import com.prilaren.nineties.MyApplication;

import es.dmoral.toasty.Toasty;

/**
 * Application entry point; both overrides must call super first so the base application sets up
 * before extra setup.
 */
public class AppContext extends MyApplication {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.getInstance(this);
        // Builder is configured with the default typeface and size 15, then apply() is called to
        // finish it.
        Toasty.Config builder = Toasty.Config.getInstance();
        builder.setToastTypeface(Typeface.DEFAULT);
        builder.setTextSize(15);
        builder.apply();
    }
}
