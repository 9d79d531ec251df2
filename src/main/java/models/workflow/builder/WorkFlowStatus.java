/*
 * Workflow status stored by Ebean as its short code, for example IN_DEVELOPMENT as in_dev.
 */
package models.workflow.builder;

import io.ebean.annotation.DbEnumValue;

@Deprecated(since = "5.2.0")
public enum WorkFlowStatus {

  IN_DEVELOPMENT("in_dev"),
  DEPLOYED("deployed"),
  EMPTY("empty");

  final String dbValue;

  WorkFlowStatus(String dbValue) {
    this.dbValue = dbValue;
  }

  @DbEnumValue
  public String getValue() {
    return dbValue;
  }

}
