/*
 * Writes Tablesaw tables to Parquet files, reads them back into Tablesaw tables, and removes files
 * from an iteration directory by name pattern. Writing goes through a Parquet writer builder that
 * uses a Tablesaw write support, with the Hadoop configuration and compression codec held by the
 * instance for every write. Reading runs a DuckDB query over the file, with optional ordering and
 * paging taken from a filter. It then copies the result into columns laid out from a data frame
 * description.
 */
package com.draradex.workflow.engine.core.storage.utils;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.common.tablesaw.TablesawHelper;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameTablePart;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameFilter;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.tlabs.tablesaw.parquet.TablesawWriteSupport;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import tech.tablesaw.api.Row;
import tech.tablesaw.api.Table;
import tech.tablesaw.io.RuntimeIOException;

public class ParquetIo {

  private final Configuration config;
  private final CompressionCodecName compression;

  public ParquetIo(Configuration config, CompressionCodecName compression) {
    this.config = config;
    this.compression = compression;
  }

  /**
   * The filter is a glob applied by the directory stream, such as "*.parquet" matching every
   * Parquet file directly in the directory; any failure, including a missing directory, is
   * rethrown unchecked, and files deleted before it stay deleted.
   */
  public void deleteFiles(Logger logger, String iterationDir, String filterFileName) {
    try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(Path.of(iterationDir), filterFileName);) {
      for (final Path newDirectoryStreamItem : newDirectoryStream) {
        Files.delete(newDirectoryStreamItem);
        logger.debug("Deleted file: '{}'.", newDirectoryStreamItem);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public DataFrameTablePart write(@NotNull Logger logger, @NotNull final Table table, String path, int part) {
    long startTime = TextHelper.startTime();
    // OVERWRITE mode replaces a file already at the path instead of failing.
    try (
      final ParquetWriter<Row> writer = new Builder(config, new org.apache.hadoop.fs.Path(path), table)
        .withCompressionCodec(compression)
        .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
        .build();
    ) {

      for (Row row : table) writer.write(row);
      // The data size is read while the writer is still open and is reported as the part size.
      long size = writer.getDataSize();
      writer.close();

      if (logger.isDebugEnabled())
        logger.debug("Write Table: {}, Total Columns: {}, Rows: {}, File: {} Took: {}",
          table.name(), table.columnCount(), table.rowCount(), path, TextHelper.endTime(startTime));

      // The returned part records the caller's part number with the row count and size, not the
      // path.
      return DataFrameTablePart.builder()
        .part(part)
        .rows(table.rowCount())
        .size(size)
        .build();
    } catch (IOException e) {
      throw new RuntimeIOException(e);
    }
  }

  public Table read(Logger logger, String path, DataFrame dataFrame, DataFrameFilter filter) {

    long startTime = TextHelper.startTime();
    // Without a filter both clauses are empty, so the query reads the whole file in its stored
    // order.
    String orderByStatement = (filter != null) ? filter.getOrderStatement() : "";
    String paginationStatement = (filter != null) ? filter.getLimitStatement() : "";

    try (
      final Connection connection = DuckDbUtil.createConnection(false);
      final Statement stmt = connection.createStatement();
    ) {

      // Quotes in the path are doubled so it stays a single SQL string literal
      String queryString = "SELECT * FROM parquet_scan('" + path.replace("'", "''") + "') " + orderByStatement + " " + paginationStatement;
      try (final ResultSet resultSet = stmt.executeQuery(queryString)) {
        TablesawHelper tablesawHelper = new TablesawHelper(logger);
        // Result columns come from the data frame description, not from the query's result
        // metadata.
        Table resultTable = tablesawHelper.createTableColumns(dataFrame);
        tablesawHelper.insertResultSetToTable(logger, resultTable, resultSet, 0, 0, false);
        if (logger.isDebugEnabled())
          logger.debug("Reading using Query: {}, Rows: {} Took: {}",
            queryString, resultTable.rowCount(), TextHelper.endTime(startTime));

        return resultTable;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parquet builder bound to one table; the write support it supplies is created from that table
   * on each build.
   */
  protected static class Builder extends ParquetWriter.Builder<Row, Builder> {
    private final Table table;

    protected Builder(Configuration config, org.apache.hadoop.fs.Path path, Table table) {
      super(path);
      this.table = table;
      withConf(config);
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    protected WriteSupport<Row> getWriteSupport(Configuration conf) {
      return new TablesawWriteSupport(table);
    }
  }

}
