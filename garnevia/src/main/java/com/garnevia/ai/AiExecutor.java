package com.garnevia.ai;

import com.garnevia.Garnevia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * Runs Higgsfield / LLM jobs off the server thread and posts the result back.
 *
 * Image + video generation can take minutes, so jobs must never block the game loop.
 * {@link #submit} runs the slow work on a small dedicated pool, then dispatches the
 * callback to the server thread so chat, block placement and map items stay safe.
 */
public final class AiExecutor {
    private static ExecutorService pool;

    private AiExecutor() {
    }

    private static ThreadFactory namedDaemonFactory() {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "higgsfield-ai-" + counter.incrementAndGet());
            // Daemon threads never keep the JVM alive at exit while a job is still running.
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Runs {@code work} off-thread, then runs either {@code onSuccess} or {@code onError} on the server thread. */
    public static <T> void submit(MinecraftServer server, BackgroundWork<T> work, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        try {
            activePool().execute(() -> run(server, work, onSuccess, onError));
        } catch (RejectedExecutionException e) {
            Garnevia.LOGGER.error("AI background job could not be queued", e);
            // A rejected job still reaches onError, on the server thread like any other failure.
            server.execute(() -> onError.accept(e));
        }
    }

    /**
     * Synchronized so concurrent submits never build two pools; a shut-down or null pool is
     * replaced, so submit still works after shutdown.
     */
    private static synchronized ExecutorService activePool() {
        if (pool == null || pool.isShutdown() || pool.isTerminated()) {
            // Two threads: at most two jobs run at once and the rest wait in the queue.
            pool = Executors.newFixedThreadPool(2, namedDaemonFactory());
        }
        return pool;
    }

    private static <T> void run(MinecraftServer server, BackgroundWork<T> work, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        try {
            T result = work.run();
            server.execute(() -> onSuccess.accept(result));
        } catch (Throwable t) {
            Garnevia.LOGGER.error("AI background job failed", t);
            server.execute(() -> onError.accept(t));
        }
    }

    /** Stops the pool; a later submit starts a fresh one. */
    public static synchronized void shutdown() {
        if (pool == null) {
            return;
        }
        // Interrupts running jobs and drops queued ones.
        pool.shutdownNow();
        pool = null;
    }

    @FunctionalInterface
    public interface BackgroundWork<T> {
        T run() throws Exception;
    }
}
