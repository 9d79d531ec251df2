/*
 * Streams a workflow execution's log to a GraphQL subscriber: first the tail of the log file, then
 * lines as the workflow logger reports them. The constructor registers a logger listener that
 * feeds each encoded line into a serialized subject, which is buffered every 150 ms into a batch.
 * A shared line counter supplies the from and to positions of every batch. onClose must run to
 * dispose both streams and unregister the listener.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers;

import com.draradex.core.helpers.AppConfig;
import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.workflow.engine.core.logging.OnLogEvent;
import com.draradex.workflow.engine.core.logging.WorkflowLogEntity;
import com.draradex.workflow.engine.core.logging.WorkflowLogger;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.models.LogResults;

import graphql.execution.ExecutionId;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAddPublisher extends AbstractGraphQLPublisher<LogResults> {
    private static final Logger log = LoggerFactory.getLogger(LogAddPublisher.class);

    private final WorkflowLogEntity entry;
    private final Subject<String> logsPublisher;
    private final Disposable disposeLogsPublisher;
    private final Disposable disposeSendOnInit;
    /**
     * Kept in a field so onClose can pass removeListener the same instance that was added.
     */
    private final OnLogEvent onLogAppended;
    /**
     * Read position shared by the initial file read and the live batches; each advances it by the
     * lines it sends.
     */
    private final AtomicLong lastLineRead = new AtomicLong(0);

    public LogAddPublisher(ExecutionId transactionId, @NotNull WorkFlowExecution execution, int limit) {
        super(transactionId, null, 0, 0, TimeUnit.MILLISECONDS);
        entry = execution.buildLogEntry();
        logsPublisher = PublishSubject.<String>create().toSerialized();

        disposeLogsPublisher = logsPublisher
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .buffer(150, TimeUnit.MILLISECONDS)
                .subscribe( logs -> {
                    if (!logs.isEmpty() && !AppConfig.shuttingDown) {
                        pushLogs(logs);
                    }
                }, error -> log.error("Error", error));

        // The listener is registered before the initial read is scheduled, so lines logged during
        // the 50 ms wait arrive through the buffer.
        onLogAppended = (event, encoded) -> logsPublisher.onNext(encoded);
        WorkflowLogger.addListener(entry, onLogAppended);
        disposeSendOnInit = addInitialLogLines(execution.getLogFile(), limit);
        log.trace("Started log publisher executionId: {}", execution.getId());
    }

    @NotNull
    private Disposable addInitialLogLines(String filePath, int limit) {
        // Runs once, 50 ms later on the single scheduler; a null result, meaning no lines were
        // collected or the read was interrupted, sends nothing.
        return Completable.timer(50, TimeUnit.MILLISECONDS, Schedulers.single()).subscribe( () -> {
            if (!AppConfig.shuttingDown) {
                // getLastLogLines already advances lastLineRead and fills from/to
                LogResults lastLogLines = LogResults.getLastLogLines(filePath, lastLineRead, limit);
                if (lastLogLines != null) {
                    pushUpdate(lastLogLines);
                }
            }
        });
    }

    /**
     * Example: with the counter at 900 and a batch of 3 lines, the update carries from 900 and to
     * 903, and the counter is left at 903.
     */
    private void pushLogs(@NotNull List<String> _lines) {
        LogResults lastLines = new LogResults();
        lastLines.setFrom(lastLineRead.get());
        lastLines.setLines(_lines);
        lastLines.setTo(lastLineRead.addAndGet(_lines.size()));
        pushUpdate(lastLines);
    }

    @Override
    public LogResults getUpdate() {
        return null;
    }

    @Override
    public int hashCode() {
        return transactionId.hashCode();
    }

    public void onClose() {

        if (disposeLogsPublisher != null && !disposeLogsPublisher.isDisposed())
            disposeLogsPublisher.dispose();
        if (disposeSendOnInit != null && !disposeSendOnInit.isDisposed())
            disposeSendOnInit.dispose();
        // Unregistering stops the logger from holding and calling this publisher's listener after
        // the subscription ends.
        WorkflowLogger.removeListener(entry, onLogAppended);
    }

}
