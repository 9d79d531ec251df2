/*
 * Writes parts of a data frame at the same time on a fixed thread pool, sized by the execution's
 * parallel setting. writeTable holds the caller back while too many writes are in flight, then
 * hands the part to the pool, which stores it through the data frame's updateTablePart. All writes
 * share a counter of writes in flight and a slot that keeps the first failure. close is meant to
 * follow the last writeTable call: it stops new work, waits up to the execution timeout, and
 * rethrows the first failure.
 */
package com.draradex.workflow.engine.core.storage.utils.dataframe;

import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;

@Slf4j
public class DataFrameTableWriter implements AutoCloseable {

  private final int parallelCount;
  private final ProcessorContext context;
  private final DataFrame dataFrame;
  private final ExecutorService executor;
  private final AtomicInteger isWriting = new AtomicInteger(0);
  private final AtomicReference<Exception> failure = new AtomicReference<>();
  private final Duration timeout;

  public DataFrameTableWriter(@NotNull ProcessorContext context, @NotNull DataFrame dataFrame) {
    this.parallelCount = context.getConfigs().getExecution().getParallelSafe(context.getManager().getWorkFlowConfigs());
    this.context = context;
    this.dataFrame = dataFrame;
    this.executor = Executors.newFixedThreadPool(parallelCount);
    this.timeout = context.getConfigs().getExecution().getExecutionTimeout();
    context.logger().debug("Started new writer for table: {}", dataFrame.getId());
  }

  public void writeTable(@NotNull Table table, int part) throws InterruptedException {
    // Waiting begins only once the count goes above parallelCount, not when it merely reaches it.
    if (isWriting.get() > parallelCount) {
      context.logger().debug("Writing queue is full we wait for slots to free to write: {}, Part: {} ...", dataFrame.getId(), part);
      Instant startWriting = Instant.now();
      while (isWriting.get() > parallelCount) {
        synchronized (isWriting) {
          // No write notifies this monitor, so the loop checks the count again about once a
          // second, or sooner on a spurious wakeup.
          isWriting.wait(1000);
        }
        if (context.isStopping()) {// On Stop, we throw exception
          throw new RuntimeException("Aborting");
        }
        // The timeout runs from the moment this caller began waiting, not from each pass of the
        // loop.
        if (startWriting.plus(this.timeout).isBefore(Instant.now())) {
          throw new RuntimeException(
            "Reached timeout while waiting for free slot for writing table");
        }
      }
    }
    // The count goes up before the task is submitted, so the next call already counts this write.
    // The finally block lowers it whether the write succeeds or fails.
    isWriting.incrementAndGet();
    executor.submit(() -> {
      try {
        if (context.isStopping()) {// On Stop, we throw exception
          throw new RuntimeException("Aborting");
        }
        dataFrame.updateTablePart(context, table, part);
      } catch (Exception e) {
        // The first failure is kept and rethrown from close, so a failed part write reaches the
        // caller.
        failure.compareAndSet(null, e);
        throw new RuntimeException(e);
      } finally {
        isWriting.decrementAndGet();
      }
    });
  }

  @Override
  public void close() throws Exception {
    executor.shutdown();
    // Running writes are not interrupted. If the timeout passes, close still goes on and reports
    // only the failures recorded so far.
    boolean awaiting = executor.awaitTermination(context.getConfigs().getExecution().getExecutionTimeout().getSeconds(), TimeUnit.SECONDS);
    context.logger().debug("Closed writer for table: {}, Awaiting {}", dataFrame.getId(), awaiting);
    Exception writeFailure = failure.get();
    if (writeFailure != null) {
      throw writeFailure;
    }
  }
}
