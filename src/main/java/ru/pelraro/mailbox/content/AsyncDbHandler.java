/*
 * Gives Dao calls two shapes: start and get a main-thread callback later, or block until done.
 * Every instance feeds the same static single-thread executor, so work from all handlers runs one
 * item at a time in submission order. Each instance posts its results through its own main-looper
 * Handler to the on*Complete hooks a subclass overrides. runRequest is shared by both
 * custom-request paths. A blocking method called from work already running on that thread would
 * wait on itself forever, because the one thread is busy.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.pelraro.util.log.Log;

/**
 * Runs database work on one background thread shared by all handlers, as the platform's
 * AsyncQueryHandler does for cursors. The start* methods return at once and report to the
 * on*Complete hooks on the main thread, with the token and cookie they were given; the *Blocking
 * methods wait for the work. A failure of the work other than SQLException comes back as
 * IllegalStateException.
 */
@Log.LogConfig(logLevel = Log.Level.W, logTag = "AsyncDbHandler")
public class AsyncDbHandler {

    private static final Log LOG = Log.getLog(AsyncDbHandler.class);

    /**
     * One daemon thread: work never runs in parallel, and the thread does not keep the process
     * from ending.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncDbHandler");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Bound to the main looper, so the hooks always run on the main thread, whichever thread
     * called start*.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A failed query reports an empty list.
     */
    public <T, ID> void startQuery(final Dao<T, ID> dao, final QueryBuilder<T, ID> builder, final int token, final Object cookie) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                List<T> results;
                try {
                    // prepare runs on the worker as well, so a builder error surfaces as the
                    // caught SQLException.
                    results = dao.query(builder.prepare());
                } catch (SQLException e) {
                    LOG.warn("Query failed: " + e);
                    // The hook then cannot tell a failed query from one that matched no rows.
                    results = new ArrayList<T>();
                }
                // Copied into a final local because results is assigned twice, and the posted
                // Runnable can only capture a final variable.
                final List<T> list = results;
                // Posted only after the work ends. With one worker and one main looper, hooks
                // arrive in the order their work was started.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onQueryComplete(token, cookie, list);
                    }
                });
            }
        });
    }

    public <T, ID> void startCustomRequest(final Dao<T, ID> dao, final CustomRequest<T, ID> request, final int token, final Object cookie) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                // An SQLException from the request is folded into the response here. Other runtime
                // exceptions escape the Runnable, and then no hook is called.
                final CommonResponse<T, ID> response = runRequest(dao, request);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCustomRequestComplete(token, cookie, response);
                    }
                });
            }
        });
    }

    /**
     * Empty by default. A subclass overrides it and uses token and cookie, which are passed
     * through untouched, to tell its requests apart.
     */
    protected void onQueryComplete(int token, Object cookie, List<?> results) {
    }

    protected void onCustomRequestComplete(int token, Object cookie, CommonResponse<?, ?> response) {
    }

    /**
     * Waits behind any queued work. If the waiting thread is interrupted, get throws
     * InterruptedException, but the submitted query is not cancelled.
     */
    public <T, ID> List<T> queryBlocking(final Dao<T, ID> dao, final QueryBuilder<T, ID> builder) throws SQLException, InterruptedException {
        return runBlocking(new Callable<List<T>>() {
            @Override
            public List<T> call() throws SQLException {
                return dao.query(builder.prepare());
            }
        });
    }

    /**
     * Returns the number of rows the Dao reports as deleted.
     */
    public <T, ID> int deleteBlocking(final Dao<T, ID> dao, final DeleteBuilder<T, ID> builder) throws SQLException, InterruptedException {
        return runBlocking(new Callable<Integer>() {
            @Override
            public Integer call() throws SQLException {
                return dao.delete(builder.prepare());
            }
        });
    }

    /**
     * The request's SQLException comes back as a failed response.
     */
    public <T, ID> CommonResponse<T, ID> customRequestBlocking(final Dao<T, ID> dao, final CustomRequest<T, ID> request) throws InterruptedException {
        // A runtime exception thrown by the request comes back from runBlocking as
        // IllegalStateException.
        try {
            return runBlocking(new Callable<CommonResponse<T, ID>>() {
                @Override
                public CommonResponse<T, ID> call() {
                    return runRequest(dao, request);
                }
            });
        } catch (SQLException e) {
            return new CommonResponse<T, ID>(e);
        }
    }

    /**
     * A request that answers null is reported as an empty response.
     */
    private static <T, ID> CommonResponse<T, ID> runRequest(Dao<T, ID> dao, CustomRequest<T, ID> request) {
        try {
            CommonResponse<T, ID> response = request.request(dao);
            // The (Object) cast selects the Object constructor, because a bare null would match
            // the List, Object and Exception constructors and not compile. The result has count 0,
            // no object, and is not failed.
            return response != null ? response : new CommonResponse<T, ID>((Object) null);
        } catch (SQLException e) {
            return new CommonResponse<T, ID>(e);
        }
    }

    private static <V> V runBlocking(Callable<V> work) throws SQLException, InterruptedException {
        try {
            // get blocks the caller until the worker has run everything queued before this work,
            // and then this work.
            return sWorker.submit(work).get();
        } catch (ExecutionException e) {
            // For example, a request throwing NullPointerException arrives as an
            // ExecutionException with that cause and leaves as an IllegalStateException wrapping
            // it. An SQLException cause is rethrown unwrapped.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Work done on the handler's thread, with the DAO it was started with.
     */
    public interface CustomRequest<T, ID> {
        /**
         * Runs on the worker thread, so it must not call the blocking methods of this class.
         */
        CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException;
    }

    /**
     * What a request gives: rows, a count, any other object, or the exception it failed with.
     */
    public static class CommonResponse<T, ID> {

        private final List<T> mList;
        private final int mCount;
        private final Object mObj;
        private final Exception mError;

        /**
         * The count is taken as given, not checked against the list.
         */
        public CommonResponse(List<T> list, int count, Exception error) {
            this(list, count, null, error);
        }

        /**
         * The count is the list's size.
         */
        public CommonResponse(List<T> list) {
            // A null list gives a count of 0.
            this(list, list == null ? 0 : list.size(), null, null);
        }

        public CommonResponse(int count) {
            this(null, count, null, null);
        }

        public CommonResponse(Object obj) {
            this(null, 0, obj, null);
        }

        public CommonResponse(Exception error) {
            this(null, 0, null, error);
        }

        private CommonResponse(List<T> list, int count, Object obj, Exception error) {
            mList = list;
            mCount = count;
            mObj = obj;
            mError = error;
        }

        public List<T> getList() {
            return mList;
        }

        public int getCount() {
            return mCount;
        }

        public Object getObj() {
            return mObj;
        }

        /**
         * Only the fact of failure is exposed; no getter returns the stored exception.
         */
        public boolean isFailed() {
            return mError != null;
        }
    }
}
