/*
 * Observable that hands the name of the last changed config file to observers.
 */
package app.config;

import java.util.Observable;

public class ConfigNotifier extends Observable {

    public String changedName;

    /**
     * Observable sends nothing unless setChanged comes first, and notifyObservers() passes no
     * argument, so observers read changedName instead.
     */
    public void setChangedName(String name) {
        this.changedName = name;
        setChanged();
        notifyObservers();
    }

}
