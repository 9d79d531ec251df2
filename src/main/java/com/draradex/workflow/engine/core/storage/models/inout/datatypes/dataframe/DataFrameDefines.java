/*
 * Holds two shared, reassignable strings: a default timestamp pattern and the SQLNull marker text.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe;

public class DataFrameDefines {
  public static String DefaultTimeStampFormat = "yyyy-MM-dd HH:mm:ss";
  public static String SQLNull = "*SQL_NULL*";
}
