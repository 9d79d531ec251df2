package models.workflow.builder;

import io.ebean.annotation.DbEnumValue;

/**
 * WorkFlow Environment (assign to each workflow during design)
 */
public enum WorkFlowEnvironment {
  /**
   * dbValue is what the column stores; shortId is a separate short code, which differs only for
   * PROD.
   */
  DEV("dev", "dev"),
  PROD("prod", "prd"),
  REVISION("rev", "rev");

  final String dbValue; // DO NOT CHANGE IT!
  final String shortId;

  WorkFlowEnvironment(String dbValue, String shortId) {
    this.dbValue = dbValue;
    this.shortId = shortId;
  }

  @DbEnumValue
  public String getValue() {
    return dbValue;
  }

  public String getShortId() {
    return shortId;
  }
}
