/*
 * Builds daemon threads named by the given prefix and a running number, each with a handler that
 * logs exceptions escaping its task.
 */
package cz.px.ks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named daemon threads that log their uncaught exceptions.
 */
public class LoggingThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public LoggingThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter is incremented before use, so names run "prefix-1", "prefix-2", and so on.
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        t.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        return t;
    }
}
