package app.fonts;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FontExecutor {
    /**
     * One worker thread named threadName at the given Process priority, ended after
     * keepAliveTimeInMillis without work.
     */
    public static ThreadPoolExecutor newExecutor(final String threadName, final int priority, int keepAliveTimeInMillis) {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(priority);
                        runnable.run();
                    }
                }, threadName);
            }
        };
        return new ThreadPoolExecutor(0, 1, keepAliveTimeInMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(), threadFactory);
    }

    /**
     * Runs callable on executor and posts its result to reply on the calling thread's looper (the
     * main looper when the calling thread has none). A callable that throws replies null.
     */
    public static <T> void execute(Executor executor, final Callable<T> callable, final Consumer<T> reply) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    result = null;
                }
                final T value = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reply.accept(value);
                    }
                });
            }
        });
    }

    /**
     * Waits at most timeoutMillis for callable's result. A timeout ends in InterruptedException,
     * as an interrupted wait does; a callable that throws ends in RuntimeException.
     */
    public static <T> T executeBlocking(ExecutorService executor, Callable<T> callable, int timeoutMillis) throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }
}
