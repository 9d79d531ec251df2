package com.draradex.core.logger;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;
import de.jkeylockmanager.manager.LockCallback;
import de.jkeylockmanager.manager.ReturnValueLockCallback;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * Loggers that write into their own file, one per {@link LogEntity}, kept open in a cache.
 * A logger is closed (its file appender stopped) when its entry is invalidated, after 30 minutes
 * without use, or when the cache is full. The loggers live in a logger context of their own, so
 * their lines don't go to the application log.
 */
public class NewFileLogger {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(NewFileLogger.class);

    private static final String DEFAULT_PATTERN = "[%date] [%level] [%thread] - %message%n%xException";

    /** Lock manager shared by the file loggers (here and in WorkflowLogger) while they build appenders. */
    public static final KeyLockManager lockManager = KeyLockManagers.newLock();

    private static final LoggerContext filesContext = new LoggerContext();

    private static final CacheLoader<LogEntity, Logger> loader = new CacheLoader<LogEntity, Logger>() {
        @NotNull
        @Override
        public Logger load(@NotNull LogEntity entry) {
            // Every load and every removal take the same "newFileLogger" key, so opening an
            // appender and closing one never interleave.
            return lockManager.executeLocked("newFileLogger", (ReturnValueLockCallback<Logger>) () -> {
                // The context keeps one logger per name, so a reload of an equal entity gets this
                // same logger object back.
                Logger logger = filesContext.getLogger(entry.getName() + "|" + entry.getFilePath());
                // A builder given an explicit null level still gets INFO.
                logger.setLevel(entry.getLevel() != null ? entry.getLevel().logback() : LogLevel.INFO.logback());
                // Not additive: events stop at this logger and never reach the context's root
                // logger.
                logger.setAdditive(false);
                // An appender left attached by the removal listener is reused instead of opening
                // the file a second time.
                if (logger.getAppender(entry.getName()) == null) {
                    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
                    encoder.setContext(filesContext);
                    encoder.setPattern(entry.getPattern() != null ? entry.getPattern() : DEFAULT_PATTERN);
                    encoder.start();

                    FileAppender<ILoggingEvent> appender = new FileAppender<>();
                    appender.setContext(filesContext);
                    appender.setName(entry.getName());
                    appender.setFile(entry.getFilePath());
                    appender.setAppend(true);
                    appender.setImmediateFlush(entry.isImmediateFlush());
                    appender.setEncoder(encoder);
                    appender.start();
                    // A failed start is not thrown by the appender, so it is checked here; the
                    // exception fails the load and nothing is cached for the entry.
                    if (!appender.isStarted()) {
                        throw new IllegalStateException("Failed to open log file " + entry.getFilePath());
                    }
                    logger.addAppender(appender);
                }
                return logger;
            });
        }
    };

    // Runs under the loader's lock. A load of the same entry after its removal gets the same logger
    // back (the context keeps one per name) and may have reused its appender: the appenders are
    // then left in place.
    private static final RemovalListener<LogEntity, Logger> removalListener = removal -> {
        Logger logger = removal.getValue();
        if (logger != null) {
            lockManager.executeLocked("newFileLogger", (LockCallback) () -> {
                if (NewFileLogger.openLogs.asMap().containsKey(removal.getKey())) {
                    return;
                }
                try {
                    // Stopping the appenders closes the file; a failure is only logged.
                    logger.detachAndStopAllAppenders();
                } catch (Exception e) {
                    log.error("Failed while closing log {}", removal.getKey(), e);
                }
            });
        }
    };

    /**
     * At most 1000 open loggers; past that, and after 30 idle minutes, Guava evicts entries during
     * cache activity and the listener closes them.
     */
    public static final LoadingCache<LogEntity, Logger> openLogs = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .removalListener(removalListener)
            .build(loader);

    /**
     * Closes the logger of the entry, which closes its file.
     */
    public static void closeLogger(LogEntity entry) {
        // Fires the removal listener; the next get of an equal entity opens the file again,
        // appending.
        openLogs.invalidate(entry);
    }
}
