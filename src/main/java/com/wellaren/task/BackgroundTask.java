/*
 * Subclasses override doInBackground and, optionally, the hooks. status is RUNNING from the call
 * to execute until onPostExecute has returned, and FINISHED after that.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onPreExecute on the calling (main) thread, doInBackground on the one worker thread that all tasks share,
 * so that tasks run one at a time in the order started, then onPostExecute back on the main thread.
 */
public abstract class BackgroundTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * The executor is static and single-threaded, so a slow task delays every later one, from any
     * screen.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;

    public final void execute(Void... params) {
        status = Status.RUNNING;
        onPreExecute();
        // The handler is bound to the main looper, so results come back to the main thread
        // whatever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, nothing is posted: onPostExecute never runs and status stays
                // RUNNING.
                final Object result = doInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        status = Status.FINISHED;
                    }
                });
            }
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground();

    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }
}
