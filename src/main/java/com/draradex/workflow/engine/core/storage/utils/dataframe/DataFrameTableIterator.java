/*
 * Produces one filter per page of a data frame, with page numbers counting from 1 and the data
 * frame's sort orders, until the pages cover the row count read once at construction.
 */
package com.draradex.workflow.engine.core.storage.utils.dataframe;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class DataFrameTableIterator implements Iterator<DataFrameFilter> {

  private final DataFrame dataFrame;
  private final int pageSize;
  private final int totalRows;
  private int lastPage;
  private int lastTotalRows;

  public DataFrameTableIterator(@NotNull DataFrame dataFrame, int pageSize) {
    this.dataFrame = dataFrame;
    this.pageSize = pageSize;
    this.totalRows = dataFrame.getTableRowCount();
    this.lastPage = 0;
    this.lastTotalRows = 0;
  }

  @Override
  public boolean hasNext() {
    // The first page is always offered, even for an empty table. With 250 rows and a page size of
    // 100, pages 1, 2 and 3 are returned, and the loop stops because 300 is not below 250.
    return lastPage == 0 || lastTotalRows < totalRows;
  }

  @Override
  public DataFrameFilter next() {
    // Returns null instead of throwing once the pages are used up.
    if (!hasNext())
      return null;
    lastPage++;
    lastTotalRows = lastPage * pageSize;
    DataFrameFilter filter = new DataFrameFilter();
    filter.setPage(lastPage);
    filter.setLimit(pageSize);
    filter.setOrders(dataFrame.getOrders());
    return filter;
  }
}
