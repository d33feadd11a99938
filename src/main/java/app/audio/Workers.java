/*
 * One shared seven-thread pool, created on class load.
 */
package app.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Workers {

    public static ExecutorService executor = Executors.newFixedThreadPool(7);

}
