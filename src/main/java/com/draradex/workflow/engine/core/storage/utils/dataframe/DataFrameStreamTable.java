/*
 * Holds a table together with the paging and sort filter that goes with it, and is created through
 * a builder.
 */
package com.draradex.workflow.engine.core.storage.utils.dataframe;

import lombok.Builder;
import lombok.Getter;
import tech.tablesaw.api.Table;

@Getter
@Builder
public class DataFrameStreamTable {

  private final Table table;
  private final DataFrameFilter filter;

}
