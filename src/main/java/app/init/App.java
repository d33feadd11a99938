package app.init;

import android.app.Application;

/**
 * Keeps the Application for the parts that have no Context of their own.
 */
public class App {

    public static App instance;

    public final Application application;

    private App(Application application) {
        this.application = application;
    }

    public static App getInstance(Application application) {
        if (instance == null) {
            instance = new App(application);
        }
        return instance;
    }
}
