/*
 * Identifies one data frame stored for one iteration of a workflow execution, and builds the paths
 * of its parquet files inside that iteration's folder. The folder comes from the execution held by
 * the storage reference and from this item's iteration number. Each file name is "df-", then the
 * table name, a suffix and ".parquet". The suffix is "*" to match every part, or "-N" for part N.
 * Equality and the string form use only the iteration and the table name.
 */
package com.draradex.workflow.engine.core.storage.utils.dataframe;

import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

import java.io.File;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;

@Builder
@Getter
@EqualsAndHashCode(of = {"iteration", "tableName"})
@ToString(of = {"iteration", "tableName"})
public class DataFrameStorageItem {

  private final long iteration;
  private final String tableName;
  private final DataFrame dataFrame;

  /**
   * Cached table, not serialized
   */
  @Getter
  @Setter
  private transient Table table;

  // Joins the iteration folder and the file name with the platform's path separator.
  @NotNull
  @Contract(pure = true)
  private String stringPath(String iterationDir, String regex) {
    return iterationDir + File.separator + this.getFilter(regex);
  }

  /**
   * Get full path to files for this data frame
   */
  @NotNull
  public String getPathToAll(@NotNull ExecutionStorage storageRef) {
    String iterationDir = this.getFolder(storageRef);
    // With "*" the result is a glob-style pattern that covers every part file of this table rather
    // than one real file.
    return stringPath(iterationDir, "*");
  }

  @NotNull
  public String getPathForPart(@NotNull ExecutionStorage storageRef, int part) {
    // Parts are numbered from 1. For table "sales", part 2 gives the file name
    // "df-sales-2.parquet".
    if (part == 0)
      throw new RuntimeException("Part can't be 0, it should start from 1");
    String iterationDir = this.getFolder(storageRef);
    return stringPath(iterationDir, "-" + part);
  }

  public String getFolder(@NotNull ExecutionStorage storageRef) {
    return WorkFlowExecutionIteration.getIterationDir(storageRef.getExecution(), this.iteration);
  }

  public String getFilter(String regex) {
    return "df-" + this.tableName + regex + ".parquet";
  }

  // Stays false unless the builder sets it.
  @Getter
  @Builder.Default
  private boolean writeToDisk = false;

}
