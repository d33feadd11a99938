/*
 * Holds a static executor of ten threads, and execute, which hands a task to that executor to run
 * on one of its threads.
 */
package app.render.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    /**
     * 线程池,一共有10个线程同时运行，如果超过10个线程同时提交，其它的线程就等待
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(10);

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
