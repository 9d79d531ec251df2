package com.draradex.core.logger;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Describes a file logger: its name (also the logger's and appender's name) and file. Two
 * entities with the same name and file share one open logger in {@link NewFileLogger#openLogs}.
 */
@Getter
@Builder
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class LogEntity {

    /**
     * Only name and filePath count for equality, so entities that differ in level, flush or
     * pattern share one cache entry and get the first loaded logger.
     */
    @EqualsAndHashCode.Include
    private final String name;
    @EqualsAndHashCode.Include
    private final String filePath;
    @Builder.Default
    private final LogLevel level = LogLevel.INFO;
    @Builder.Default
    private final boolean immediateFlush = true;
    /**
     * Null means the default pattern of {@link NewFileLogger}.
     */
    @Builder.Default
    private final String pattern = null;
}
