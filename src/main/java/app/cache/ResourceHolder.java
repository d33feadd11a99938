/*
 * Declares only a static field able to hold one instance of itself.
 */
package app.cache;

public class ResourceHolder {

    public static ResourceHolder instance;
}
