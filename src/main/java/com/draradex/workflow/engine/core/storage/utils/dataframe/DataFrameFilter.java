/*
 * Builds the paging and sort clauses of an SQL-style query from a page number starting at 1, a
 * page size and a list of sort orders. Each method returns an empty string when it has nothing to
 * add.
 */
package com.draradex.workflow.engine.core.storage.utils.dataframe;

import com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe.DataFrameFilterOrderBy;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class DataFrameFilter {

  private int page;
  private int limit;
  private List<DataFrameFilterOrderBy> orders;

  public String getLimitStatement() {
    // Pages start at 1, so page 3 with limit 50 gives "LIMIT 50 OFFSET 100". A limit of 0 or less
    // gives no clause.
    int firstRow = (getPage() - 1) * getLimit();
    return getLimit() > 0 ? "LIMIT " + getLimit() + " OFFSET " + firstRow : "";
  }

  public String getOrderStatement() {
    if (Objects.nonNull(orders) && !orders.isEmpty()) {
      StringJoiner joiner = new StringJoiner(",");
      // Sorts the held list in place by each entry's order value, so the list passed to the setter
      // is reordered too.
      orders.sort(Comparator.comparingInt(DataFrameFilterOrderBy::getOrder));
      for (DataFrameFilterOrderBy order : orders) {
        joiner.add(order.orderStr());
      }
      return "ORDER BY " + joiner;
    }
    return "";
  }
}
