/*
 * Lets a data frame be walked page by page in a for-each loop. Each call to iterator starts a
 * fresh page iterator over the same data frame and page size, so separate loops do not share
 * progress.
 */
package com.draradex.workflow.engine.core.storage.utils.dataframe;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class DataFrameTableIterable implements Iterable<DataFrameFilter> {

  private final DataFrame dataFrame;
  private final int pageSize;

  public DataFrameTableIterable(@NotNull DataFrame dataFrame, int pageSize) {
    this.dataFrame = dataFrame;
    this.pageSize = pageSize;
  }

  @Override
  @NotNull
  public Iterator<DataFrameFilter> iterator() {
    return new DataFrameTableIterator(dataFrame, pageSize);
  }
}
