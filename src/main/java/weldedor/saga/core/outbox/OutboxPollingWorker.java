/*
 * Runs the outbox relay in the background: once the application has started, and only when
 * enabled, a single-thread executor repeatedly calls relayAll and then sleeps for the interval.
 * Closing the context clears the polling flag and shuts the executor down, so the loop exits at
 * its next check.
 */
package weldedor.saga.core.outbox;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

public class OutboxPollingWorker implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(OutboxPollingWorker.class);

    private static ExecutorService relayWorkerService;

    private TransactionalMessagingManager transactionalMessagingManager;

    private boolean enabled;

    private long interval;

    /**
     * Volatile so the write made by the context-close listener on another thread is seen by the
     * polling loop.
     */
    private volatile boolean continuePolling = true;

    public OutboxPollingWorker(TransactionalMessagingManager transactionalMessagingManager, boolean enabled, long interval) {
        this.transactionalMessagingManager = transactionalMessagingManager;
        this.enabled = enabled;
        this.interval = interval;
    }

    @EventListener
    public void onApplicationStarted(ApplicationStartedEvent event) {
        if (enabled) {
            relayWorkerService =  Executors.newSingleThreadExecutor();
            relayWorkerService.submit(this);
        }
    }

    @EventListener
    public void onContextClosed(ContextClosedEvent event) {
        if (enabled && !relayWorkerService.isTerminated()) {
            continuePolling = false;
            // shutdown does not interrupt the running task; the worker stops after its current
            // relay and sleep finish.
            relayWorkerService.shutdown();
        }
    }

    @Override
    public void run() {
        while (continuePolling) {
                try {
                    transactionalMessagingManager.relayAll();
                    // The interval is in milliseconds, as Thread.sleep takes it. If relayAll
                    // throws, this sleep is skipped and the next attempt starts at once.
                    Thread.sleep(interval);
                } catch (Exception e) {
                    log.info("relaying ready messages failed due to an exception [" + e + "]");
                }
            }
    }
}
