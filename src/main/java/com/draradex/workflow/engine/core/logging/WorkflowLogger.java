/*
 * Creates, caches and closes logback loggers that write one workflow execution's log through a
 * WorkflowLineAppender. A Guava loading cache keyed by WorkflowLogEntity builds a logger on first
 * request and attaches the appender once. Its removal listener stops the appender when an entry is
 * invalidated, expires after 30 minutes without access, or is evicted beyond 10,000 entries.
 * Listener registration goes to the appender's shared static multimap, keyed by execution id.
 */
package com.draradex.workflow.engine.core.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.core.logger.NewFileLogger;

import de.jkeylockmanager.manager.ReturnValueLockCallback;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * WorkflowLogger is a helper class to create and cache the loggers
 * which write the workflow execution logs into a file.
 * </pre>
 */
public class WorkflowLogger {

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(WorkflowLogger.class);
  /**
   * Private context for loggers not set to append to the main logger, keeping their events away
   * from the application's own appenders.
   */
  private static final LoggerContext b2DataContext = new LoggerContext();

  /**
   * <pre>
   * Build the log file path for the given name, under the optional sub directory of the logs directory.
   * </pre>
   */
  @NotNull
  public static String getLogDir(String subDir, String name) {
    // Example: subDir "runs" and name "job" give the logs directory combined with "runs", then the
    // cleaned "job" plus ".log"; a null or empty subDir puts the file straight in the logs
    // directory.
    String withSubDir = FileHelper.getLogsDir();
    if (subDir != null && !subDir.isEmpty()) {
      withSubDir = FileHelper.combine(FileHelper.getLogsDir(), subDir);
    }
    return FileHelper.combine(withSubDir, FileHelper.cleanFileName(name) + ".log");
  }

  public static void closeLogger(WorkflowLogEntity logEntry) {
    // Invalidation fires the removal listener, which stops and detaches the appender.
    openLogs.invalidate(logEntry);
  }

  public static void cleanUp() {
    // Runs pending maintenance so expired entries are removed, and their appenders stopped,
    // without waiting for another cache access.
    openLogs.cleanUp();
  }

  public static void addListener(@NotNull WorkflowLogEntity entry, OnLogEvent onLogAppended) {
    WorkflowLineAppender.listeners.put(entry.getId(), onLogAppended);
    // Listeners may be added before the logger loads; they apply to any appender whose logger name
    // equals this id.
    log.trace("Added Listener to {}, Total: {}", entry.getId(), WorkflowLineAppender.listeners.get(entry.getId()).size());
  }

  public static void removeListener(@NotNull WorkflowLogEntity entry, OnLogEvent onLogAppended) {
    WorkflowLineAppender.listeners.remove(entry.getId(), onLogAppended);
    log.trace("Removed Listener from {}, Total: {}", entry.getId(), WorkflowLineAppender.listeners.get(entry.getId()).size());
  }

  private static final CacheLoader<WorkflowLogEntity, Logger> loader
          = new CacheLoader<WorkflowLogEntity, Logger>() {

    @NotNull
    @Override
    public Logger load(@NotNull WorkflowLogEntity entry) {
      // A lock keyed "workFlowLogger" keeps concurrent loads from both finding no appender and
      // attaching two.
      return NewFileLogger.lockManager.executeLocked("workFlowLogger", (ReturnValueLockCallback<Logger>) () -> {
        // appendToMainLogger selects the application's logback context, so lines also reach its
        // configured appenders.
        LoggerContext loggerContext
                = entry.getConfigs().getAppendToMainLogger().get()
                ? (LoggerContext) LoggerFactory.getILoggerFactory()
                : WorkflowLogger.b2DataContext;

        Logger logbackLogger = loggerContext.getLogger(entry.getId());
        // Reapplied on every load, so a reloaded entry picks up the current configured level.
        logbackLogger.setLevel(entry.getConfigs().getCurrentLogLevel().logback());
        if (logbackLogger.getAppender(entry.getId()) == null) { // Check if it's not exists so create new.
          try {
            WorkflowLineAppender appender = new WorkflowLineAppender(loggerContext, entry);
            if (!appender.isStarted()) {
              appender.start();
              logbackLogger.addAppender(appender);
            }
          } catch (Exception e) {
            log.error("Failed while open appender", e);
            log.error("Failed while creating logger {}, we fallout using current logger object",
                    entry, NSystem.getCurrentStackAsException("Log loading " + entry.getId()));
          }
        } else {
          log.debug("The logger appender {} already been initialized.", entry.getId());
        }
        return logbackLogger;
      });
    }

  };

  private static final RemovalListener<WorkflowLogEntity, Logger> removalListener = removal -> {
    log.trace("Removing: " + removal.getKey());
    @Nullable Logger logger = removal.getValue();
    if (logger != null) {
      try {
        // Looks the appender up by logger name, which equals its name since both are the execution
        // id.
        Appender<ILoggingEvent> appender = removal.getValue().getAppender(logger.getName());
        if (appender != null) {
          appender.stop();
          logger.detachAndStopAllAppenders();
        }
      } catch (Exception e) {
        log.error("Failed while closing log {}", removal.getKey(), e);
      }
    }
  };

  /**
   * Entries are read-or-write expired after 30 minutes, but Guava processes expiry during cache
   * activity or cleanUp, not on a timer.
   */
  public static final LoadingCache<WorkflowLogEntity, Logger> openLogs
          = CacheBuilder.newBuilder()
          .concurrencyLevel(1)
          .maximumSize(1000 * 10)
          .expireAfterAccess(30, TimeUnit.MINUTES)
          .removalListener(removalListener)
          .build(loader);

}
