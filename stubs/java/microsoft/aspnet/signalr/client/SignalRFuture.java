/*
 * Stand-in for the legacy ASP.NET SignalR Java client (microsoft.aspnet.signalr:signalr-client-sdk,
 * never published to Maven Central), written from this app's calls. It speaks a compact subset of
 * the legacy long-polling protocol over plain HTTP; see HubConnection for the paths.
 */
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Result of an asynchronous SignalR operation, completed by the connection with a value or an error.
 *
 * @param <V> type of the result
 */
public class SignalRFuture<V> implements Future<V> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile V result;
    private volatile Throwable error;
    private volatile boolean cancelled;

    /** Completes the future with a result. */
    public void setResult(V result) {
        this.result = result;
        done.countDown();
    }

    /** Completes the future with an error. */
    public void triggerError(Throwable error) {
        this.error = error;
        done.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (done.getCount() == 0) {
            return false;
        }
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return report();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return report();
    }

    private V report() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
