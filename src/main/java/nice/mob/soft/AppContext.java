package nice.mob.soft;

import android.content.Context;
import android.graphics.Typeface;

import app.init.App;

import b.b.f.e_2;

import com.prilaren.nineties.MyApplication;

/**
 * Application entry point; both overrides must call super first so the base application sets up
 * before extra setup.
 */
public class AppContext extends MyApplication {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, before onCreate.
        e_2.f(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.getInstance(this);
        // Builder is configured with the default typeface and size 15, then a() is called to
        // finish it.
        e.a.a.e_2.a builder = e.a.a.e_2.a.b();
        builder.d(Typeface.DEFAULT);
        builder.c(15);
        builder.a();
    }
}
