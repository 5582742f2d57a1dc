/*
 * Runs a task's doInBackground on a shared pool of three daemon threads named ImageLoader, then
 * posts the result to a main-looper handler for onPostExecute. Each execute() call runs the task
 * once, with no way to cancel it.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The image loader's background task: doInBackground runs on a small pool of threads,
 * onPostExecute on the main thread. The threads do not keep the process alive.
 */
public abstract class AsyncTask<Result> {

    private static final Executor EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {
    }

    public final void execute() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted and onPostExecute is never called; a
                // null result is still delivered.
                final Result result = doInBackground();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
