package com.draradex.workflow.engine.core.storage.rocksdb;

import com.draradex.core.logger.LogLevel;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.InfoLogLevel;

/**
 * RocksDB settings shared by the execution stores.
 */
public final class RocksDBConstants {

  private RocksDBConstants() {
  }

  /**
   * The RocksDB info-log level for a workflow log level. RocksDB has no trace level, so TRACE and
   * ALL log at DEBUG; OFF keeps only the header.
   */
  @NotNull
  public static InfoLogLevel logLevelConversion(@NotNull LogLevel level) {
    // The switch has no default, so adding a LogLevel constant without a case here stops
    // compilation.
    return switch (level) {
      case ALL, TRACE, DEBUG -> InfoLogLevel.DEBUG_LEVEL;
      case INFO -> InfoLogLevel.INFO_LEVEL;
      case WARN -> InfoLogLevel.WARN_LEVEL;
      case ERROR -> InfoLogLevel.ERROR_LEVEL;
      case OFF -> InfoLogLevel.HEADER_LEVEL;
    };
  }

}
