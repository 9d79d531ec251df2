package com.draradex.noms.app.auth;

import graphql.execution.ExecutionId;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.UnicastProcessor;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stream of one GraphQL subscription, for a single subscriber. Updates pushed before the
 * subscriber arrives are buffered and delivered when it subscribes. With a poller, getUpdate() is
 * called at a fixed rate once subscribed (first after initialDelay, then every period) and every
 * non-null result is pushed. When the subscriber leaves (cancels) or the stream ends, polling
 * stops and onClose() is called once.
 */
public abstract class AbstractGraphQLPublisher<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractGraphQLPublisher.class);

    /**
     * Identifies the GraphQL request that opened this subscription.
     */
    protected final ExecutionId transactionId;

    private final ScheduledExecutorService poller;
    private final long initialDelay;
    private final long period;
    private final TimeUnit unit;

    private final FlowableProcessor<T> processor;
    private final Flowable<T> publisher;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile ScheduledFuture<?> pollTask;

    protected AbstractGraphQLPublisher(ExecutionId transactionId, @Nullable ScheduledExecutorService poller,
                                       long initialDelay, long period, TimeUnit unit) {
        this.transactionId = transactionId;
        this.poller = poller;
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = unit;
        // UnicastProcessor accepts one subscriber and buffers until it arrives; toSerialized()
        // lets pushUpdate callers and the poll thread call onNext at the same time.
        this.processor = UnicastProcessor.<T>create().toSerialized();
        // Polling starts only on subscribe, so nothing is polled for a stream nobody reads; cancel
        // and terminate both lead to close().
        this.publisher = processor
                .doOnSubscribe(subscription -> startPolling())
                .doOnCancel(this::close)
                .doOnTerminate(this::close);
    }

    /**
     * The next update to send when polling, or null when there is nothing new.
     */
    public abstract T getUpdate() throws Exception;

    /**
     * Called once when the subscriber leaves or the stream ends.
     */
    public void onClose() {
    }

    /**
     * Sends a value to the subscriber (buffered until it subscribes). Null values and values
     * pushed after the close are dropped. Safe to call from any thread.
     */
    protected void pushUpdate(T value) {
        if (value != null && !closed.get()) {
            processor.onNext(value);
        }
    }

    public Publisher<T> getPublisher() {
        return publisher;
    }

    private void startPolling() {
        // Without a poller, or with a period of zero or below, the stream is push-only;
        // scheduleAtFixedRate rejects a non-positive period.
        if (poller != null && period > 0 && !closed.get()) {
            pollTask = poller.scheduleAtFixedRate(this::poll, initialDelay, period, unit);
            // A close that ran while scheduling could not see the task yet.
            if (closed.get()) {
                pollTask.cancel(false);
            }
        }
    }

    private void poll() {
        // A failed poll is logged and polling goes on; an exception escaping poll() would stop all
        // later scheduled runs.
        try {
            T update = getUpdate();
            if (update != null) {
                pushUpdate(update);
            }
        } catch (Exception e) {
            log.error("Subscription {}: failed while polling for an update", transactionId, e);
        }
    }

    private void close() {
        // compareAndSet lets the body run once, even when cancel and terminate both fire or race.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        ScheduledFuture<?> task = pollTask;
        if (task != null) {
            // cancel(false) lets a running poll finish; whatever it pushes afterwards is dropped
            // by the closed check in pushUpdate.
            task.cancel(false);
        }
        try {
            onClose();
        } catch (Exception e) {
            log.error("Subscription {}: failed while closing", transactionId, e);
        }
    }
}
