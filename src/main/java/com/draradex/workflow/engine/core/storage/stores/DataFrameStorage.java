/*
 * Reads, writes and deletes tablesaw tables as Parquet files for workflow iterations. Each call
 * builds a DataFrameStorageItem from the iteration and table name, which derives folders and file
 * paths from the ExecutionStorage, then hands the path to ParquetIo. ParquetIo is configured once,
 * with a Hadoop Configuration and Snappy compression. Tables are written part by part, each part
 * to its own file, while reads use the path of the whole table. The synchronized methods share the
 * instance lock, so path building, writes, deletes and the deprecated full read of one instance
 * run one at a time.
 */
package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameTablePart;
import com.draradex.workflow.engine.core.storage.utils.ParquetIo;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameFilter;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameStorageItem;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.Table;

public class DataFrameStorage {

  private static final Logger log = LoggerFactory.getLogger(DataFrameStorage.class);

  private final ExecutionStorage storageRef;
  private final ParquetIo parquetIo;

  public DataFrameStorage(@NotNull final WorkFlowFactory workFlowFactory,
                          @NotNull final ExecutionStorage storageRef) {
    this.storageRef = storageRef;
    // The Hadoop configuration loads classes through the workflow factory's class loader. It also
    // names explicitly the filesystem classes that serve the hdfs and file schemes.
    final Configuration config = new Configuration();
    config.setClassLoader(workFlowFactory.classLoader());
    config.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
    config.set("fs.file.impl", LocalFileSystem.class.getName());

    this.parquetIo = new ParquetIo(config, CompressionCodecName.SNAPPY);
  }


  @NotNull
  public synchronized String getParquetAllFile(long iteration,
                                               String tableName) {
    final DataFrameStorageItem key = DataFrameStorageItem.builder()
      .iteration(iteration).tableName(tableName).build();
    return key.getPathToAll(storageRef);
  }

  @NotNull
  public synchronized String getParquetFileByPart(long iteration,
                                                String tableName, int part) {
    final DataFrameStorageItem key = DataFrameStorageItem.builder()
      .iteration(iteration).tableName(tableName).build();
    return key.getPathForPart(storageRef, part);
  }


  /**
   * Write table in iteration and get back the written table part info
   *
   * @param iteration Iteration
   * @param tableName Table name to write
   * @param table Table to write
   * @param part Part number
   *
   * @return written table part info, or null if the part file already exists
   */
  public synchronized DataFrameTablePart writeTable(long iteration,
                                                    String tableName,
                                                    Table table,
                                                    int part) {
    final DataFrameStorageItem key = DataFrameStorageItem.builder()
      .iteration(iteration).tableName(tableName).writeToDisk(true).build();
    return persistToDisk(key, table, part);
  }

  /**
   * Falls back to the class logger when the execution storage cannot supply one, so that error
   * reporting in persistToDisk still works if that lookup throws.
   */
  public Logger logger() {
    try {
      return storageRef.logger();
    } catch (Exception ignored) {
      return log;
    }
  }

  @Nullable
  private DataFrameTablePart persistToDisk(final DataFrameStorageItem key,
                                           Table table, int part) {
    String path = null;
    try {
      path = key.getPathForPart(storageRef, part);
      // An existing part file is never overwritten; the caller gets null and a warning instead.
      // Writing the same iteration, table and part twice therefore keeps the first file.
      if (!(new File(path)).exists()) {
        assert table != null;
        return parquetIo.write(logger(), table, path, part);
      } else {
        logger().warn("DataFrame parquet file {} already exists, you shouldn't override it like this.", path);
        return null;
      }

    } catch (Exception e) {
      // path is still null here if building the part path itself failed; the exception is logged
      // and rethrown unchanged.
      logger().error("Failed while writing dataframe {}:{} to disk", key.getTableName(), path, e);
      throw e;
    }

  }

  public synchronized void deleteTable(long iteration, String tableName) {
    final DataFrameStorageItem key = DataFrameStorageItem.builder()
      .iteration(iteration).tableName(tableName)
      .writeToDisk(false).build();
    // writeToDisk is false because only the folder and filter are needed here, not a write.
    final String iterationDir = key.getFolder(storageRef);
    // The "*" wildcard lets one filter cover every file of this table in the iteration folder, so
    // all matching parts are removed in one call.
    final String filterFileName = key.getFilter("*");
    parquetIo.deleteFiles(logger(), iterationDir, filterFileName);
    logger().debug("Removed table {} files, path: {}, filter: {}", tableName, iterationDir, filterFileName);
  }

  @Deprecated
  public synchronized Table readAllTable(long iteration,
                                         @NotNull final DataFrame dataFrame) {
    final DataFrameStorageItem key = DataFrameStorageItem.builder()
      .iteration(iteration)
      .tableName(dataFrame.getId())
      .dataFrame(dataFrame)
      .build();

    try {

      final String path = key.getPathToAll(storageRef);
      DataFrameFilter filter = null;
      // A filter is built only when the data frame carries orders, with limit 0 and those orders;
      // otherwise ParquetIo reads with a null filter.
      if (dataFrame.getOrders() != null) {
        filter = new DataFrameFilter();
        filter.setLimit(0);
        filter.setOrders(dataFrame.getOrders());
      }
      return parquetIo.read(logger(), path, dataFrame, filter);
    } catch (Exception e) {
      // Failures are logged with the key and rethrown to the caller.
      logger().warn("Failed to read dataframe key {}", key);
      throw e;
    }
  }

  /**
   * Not synchronized itself, but the path comes from the synchronized getParquetAllFile. The
   * caller's filter, including null, is passed through as given.
   */
  public Table readTablePagination(long iteration,
                                   @NotNull final DataFrame dataFrame,
                                   final DataFrameFilter filter) {
    String parquetPath = getParquetAllFile(iteration, dataFrame.getId());
    return parquetIo.read(logger(), parquetPath, dataFrame, filter);
  }

  public void close() throws Exception {

  }

  public ParquetIo getParquetIo() {
    return parquetIo;
  }

}
