package com.draradex.workflow.engine.core.storage.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Opens DuckDB connections, used to read and write Parquet files.
 */
public final class DuckDbUtil {

  private static final String DRIVER = "org.duckdb.DuckDBDriver";
  /**
   * With nothing after the colon, DuckDB opens an in-memory database.
   */
  private static final String IN_MEMORY_URL = "jdbc:duckdb:";

  private DuckDbUtil() {
  }

  /**
   * A new connection to a private in-memory DuckDB database (a org.duckdb.DuckDBConnection); the
   * caller closes it.
   *
   * @param readOnly not used: every caller passes false, and an in-memory database can't be
   *                 opened read-only
   */
  @NotNull
  public static Connection createConnection(boolean readOnly) throws SQLException, ClassNotFoundException {
    // Loading the class registers the driver with DriverManager. Throws ClassNotFoundException
    // when DuckDB is not on the classpath.
    Class.forName(DRIVER);
    return DriverManager.getConnection(IN_MEMORY_URL);
  }

}
