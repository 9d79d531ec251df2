package com.draradex.workflow.engine.core.storage.utils.dataframe;

/**
 * Labels that classify a column message by its cause; each constant notes its meaning inline.
 */
public enum ColumnMessageLabel {
  MISSING_IN_INPUT, // Missing in input table
  SCRIPTING, // error during script
  VALUE_TYPE, // fail to match column type
  GENERAL // general message
}
