package com.draradex.core.logger;

import ch.qos.logback.classic.Level;

/**
 * Log levels as stored in the workflow configuration (by name) and handed to logback.
 */
public enum LogLevel {
    OFF(Level.OFF),
    ERROR(Level.ERROR),
    WARN(Level.WARN),
    INFO(Level.INFO),
    DEBUG(Level.DEBUG),
    TRACE(Level.TRACE),
    ALL(Level.ALL);

    private final Level level;

    LogLevel(Level level) {
        this.level = level;
    }

    /**
     * The logback level set on the file logger when NewFileLogger loads an entry.
     */
    public Level logback() {
        return level;
    }
}
