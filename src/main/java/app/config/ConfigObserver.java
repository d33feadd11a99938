/*
 * Base for config listeners; it turns Observer.update into onChanged with the file name
 * ConfigNotifier stored and ignores updates whose name is empty.
 */
package app.config;

import android.text.TextUtils;

import java.util.Observable;
import java.util.Observer;

public abstract class ConfigObserver implements Observer {

    @Override
    public void update(Observable observable, Object arg) {
        // Registering this on any Observable other than a ConfigNotifier makes the cast throw
        // ClassCastException.
        ConfigNotifier notifier = (ConfigNotifier) observable;
        if (!TextUtils.isEmpty(notifier.changedName)) {
            onChanged(notifier.changedName);
        }
    }

    public abstract void onChanged(String fileName);

}
