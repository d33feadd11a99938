/*
 * Exposes one static fixed-size executor, created when the class loads and shared by every caller.
 */
package app.render.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameThreadPool {
    /**
     * 线程池,一共有6个线程同时运行，如果超过6个线程同时提交，其它的线程就等待
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(6);
}
