/*
 * Sort options for workflow lists. Through @DbEnumValue, Ebean stores each option as its second
 * value, so STATUS maps to executions.status.
 */
package models.workflow.builder;

import io.ebean.annotation.DbEnumValue;

public enum WorkFlowSortBy {
  DEFAULT("default", "id"),
  NAME("name", "name"),
  STATUS("status", "executions.status"),
  CREATED("created", "created"),
  UPDATED("updated", "updated"),
  DEPLOYED("deployed", "deployed"),
  HASREPORT("hasReport", "hasReport");

  final String name;
  final String dbValue;

  WorkFlowSortBy(String name, String dbValue) {
    this.name = name;
    this.dbValue = dbValue;
  }

  @DbEnumValue
  public String getValue() {
    return dbValue;
  }

}
