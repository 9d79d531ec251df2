/*
 * Writes one workflow execution's log events to a rolling text file, and also copies each
 * formatted line into the execution's storage and hands it to listeners. The constructor sets up
 * the file, buffering, encoder pattern and optional size-based rotation, then installs a filter.
 * That filter runs on every event before the file write: it stores the line, notifies listeners
 * registered under the event's logger name, and always accepts, so the file still receives the
 * event. The listener multimap is static and shared by all instances, while the storage reference
 * is resolved lazily from the execution.
 */
package com.draradex.workflow.engine.core.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <pre>
 *  Please note that the WorkflowLineAppender when exists, is appender of
 *  "RollingFileAppender" (Log file appender)
 *  to the log file to hold the log lines as text.
 *  at same time, each log line is written to the execution storage
 *  and passed to the registered listeners.
 * </pre>
 */
public class WorkflowLineAppender extends RollingFileAppender<ILoggingEvent> {

  private final static Logger log = LoggerFactory.getLogger(WorkflowLineAppender.class);
  /**
   * Keyed by logger name; WorkflowLogger registers under the execution id, which is also the name
   * of the logger it creates, so listeners see only their own execution's events.
   */
  public final static Multimap<String, OnLogEvent> listeners =
          Multimaps.synchronizedMultimap(ArrayListMultimap.<String, OnLogEvent>create());
  private final WorkflowLogEntity entry;
  /**
   * Stays null until storageRef finds storage on the execution, then kept for later events.
   */
  private ExecutionStorage storage;
  /**
   * Taken from the encoder, so storage and listeners get the same text the file gets.
   */
  private PatternLayout _layout;

  public WorkflowLineAppender(LoggerContext context, @NotNull WorkflowLogEntity entry) {
    super();
    this.entry = entry;
    init(context);
  }

  private void init(LoggerContext context) {
    setContext(context);
    // WorkflowLogger finds appenders by this name, the execution id, both to avoid attaching a
    // second one and to stop it on removal.
    setName(entry.getId());
    setFile(entry.getLogFile());
    setBufferSize(new FileSize( entry.getConfigs().getLogBufferSize().get() ));
    setImmediateFlush(entry.getConfigs().getLogImmediateFlush().get());

    final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(context);

    if (entry.getPattern() != null) {
      encoder.setPattern(entry.getPattern());
    } else {
      // Used when the entity's pattern is null, which is the builder default.
      encoder.setPattern("[%date] [%level] %-30([%thread] - [%C{0}:%M]) - %message%n%xException");
    }
    // The encoder must be started before its layout is read, so that _layout is ready for the
    // filter.
    encoder.start();
    setEncoder(encoder);
    _layout = encoder.getPatternLayout();

    // Set Up file rotation
    String maxFileSize = entry.getConfigs().getLogMaxFileSize().get();
    // Rotation is set up only when a max file size is configured; an empty value attaches no
    // triggering or rolling policy here.
    if (StringUtils.isNotEmpty(maxFileSize)) {
      TriggeringPolicy<ILoggingEvent> triggeringPolicy
              = buildTriggeringPolicy(context, maxFileSize);
      setTriggeringPolicy(triggeringPolicy);
      setRollingPolicy(
              buildRollingPolicy(
                      context,
                      entry.getLogFile(),
                      entry.getMaxLogBackupFiles()
              )
      );
    }
    initFilter();
  }

  private void initFilter() {
    // Setup call back for filtering stuff.
    this.addFilter(new Filter<ILoggingEvent>() {
      @Override
      public FilterReply decide(ILoggingEvent event) {
        // Storage is written first; its failures are swallowed inside appendLogToStorage, so
        // listeners are still called.
        appendLogToStorage(event);
        // Extend the storage to get other features for logs
        // to allow other class to attach to event..
        if (listeners.containsKey(event.getLoggerName())) {
          Collection<OnLogEvent> loggerListeners;
          // Iterating a view of a Guava synchronized multimap requires holding its lock; the copy
          // lets listeners run without the lock and lets a listener add or remove itself during
          // the loop.
          synchronized (listeners) {
            loggerListeners = new ArrayList<>(listeners.get(event.getLoggerName()));
          }
          for (OnLogEvent listener : loggerListeners) {
            listener.on(event, _layout.doLayout(event));
          }
        }
        // ACCEPT lets the event continue, so it is still written to the file.
        return FilterReply.ACCEPT;
      }
    });
  }

  /**
   * Repeats the lookup while no storage has been found; it throws when storage is missing or
   * closed, and appendLogToStorage catches that.
   */
  private ExecutionStorage storageRef() {
    if (storage == null) {
      storage = entry.getExecution().storageIfPresent();
    }

    if (storage != null && storage.isOpen()) {
      return storage;
    }

    throw new RuntimeException("Storage is not open");
  }

  private void appendLogToStorage(@NotNull ILoggingEvent event) {
    // Iteration from the MDC key "itr"; when absent it is 0, which routes the event to the trigger
    // branch.
    long itr = event.getMDCPropertyMap().containsKey("itr")
            ? Long.parseLong(event.getMDCPropertyMap().get("itr"))
            : 0;
    String nodeId = event.getMDCPropertyMap().getOrDefault("node", "");
    try {
      // Example: itr=3, node=n1 stores a node line for iteration 3 and node n1; no itr with
      // node=n1, trg=t9 stores a trigger line; no itr with node or trg empty stores nothing.
      if (itr > 0) { // Sure its node log
        storageRef()
                .getLoggingStorage()
                .appendLogLine(
                        itr,
                        nodeId,
                        event.getTimeStamp(),
                        _layout.doLayout(event)
                );
      } else { // Here it can be trigger.
        String transactionId = event.getMDCPropertyMap().getOrDefault("trg", "");
        if (!nodeId.isEmpty() && !transactionId.isEmpty()) {
          storageRef()
                  .getLoggingStorage()
                  .appendTriggerLogLine(
                          nodeId,
                          transactionId,
                          event.getTimeStamp(),
                          _layout.doLayout(event)
                  );
        }
      }
    } catch (Throwable e) {
      // Logged only at debug, so missing or closed storage never stops file logging.
      log.debug("Failed to write the log {}, {}, log: {}, Error: {}",
              itr, nodeId, _layout.doLayout(event), e.getMessage());
    }
  }

  @NotNull
  private RollingPolicy buildRollingPolicy(
          LoggerContext loggerContext, String filePath, int maxLogBackupFiles
  ) {
    FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
    // Linking the policy to this appender lets it rename the active file.
    rollingPolicy.setParent(this);
    rollingPolicy.setContext(loggerContext);

    // Example: for "run.log" with 3 backups, each roll renames the current file to run.log.1 and
    // shifts older ones up to run.log.3, dropping the oldest.
    rollingPolicy.setMinIndex(1);
    rollingPolicy.setMaxIndex(maxLogBackupFiles);

    rollingPolicy.setFileNamePattern(filePath + ".%i");
    rollingPolicy.start();
    return rollingPolicy;
  }

  @NotNull
  private static TriggeringPolicy<ILoggingEvent> buildTriggeringPolicy(
          LoggerContext loggerContext, String maxLogFileSize
  ) {
    SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy
            = new SizeBasedTriggeringPolicy<>();
    triggeringPolicy.setContext(loggerContext);
    // Parses sizes such as "10MB"; a roll happens once the active file exceeds it.
    triggeringPolicy.setMaxFileSize(FileSize.valueOf(maxLogFileSize));
    triggeringPolicy.start();
    return triggeringPolicy;
  }

}
