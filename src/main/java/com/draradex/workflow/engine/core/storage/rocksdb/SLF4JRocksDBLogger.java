/*
 * Routes RocksDB's native log messages to an SLF4J logger, mapping each RocksDB level to the
 * matching SLF4J method.
 */
package com.draradex.workflow.engine.core.storage.rocksdb;

import org.rocksdb.DBOptions;
import org.rocksdb.InfoLogLevel;
import org.rocksdb.Logger;

public class SLF4JRocksDBLogger extends Logger {
  private final org.slf4j.Logger logger;

  public SLF4JRocksDBLogger(org.slf4j.Logger logger) {
    // The RocksDB Logger base constructor needs options, so a fresh DBOptions is supplied.
    super(new DBOptions());
    this.logger = logger;
  }

  protected void log(InfoLogLevel infoLogLevel, String logMsg) {
    switch (infoLogLevel) {
      case DEBUG_LEVEL -> logger.debug(logMsg);
      case INFO_LEVEL -> logger.info(logMsg);
      case WARN_LEVEL -> logger.warn(logMsg);
      case ERROR_LEVEL -> logger.error(logMsg);
      // SLF4J has no fatal level, so fatal messages go to error; levels not listed here produce no
      // output.
      case FATAL_LEVEL -> logger.error(logMsg);
    }
  }
}
