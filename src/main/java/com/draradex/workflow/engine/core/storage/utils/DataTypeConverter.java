/*
 * Maps JSON values to Java objects by flow data type and rewrites upper-camel property ids in
 * upper-underscore form.
 */
package com.draradex.workflow.engine.core.storage.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.CaseFormat;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.helpers.JsonHelper;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataTypeConverter {

  @Nullable
  @SneakyThrows
  public static Object convertToDataType(FlowDataType dataType, JsonNode value) {
    if (dataType != null) {
      // JsonNode targets get the node itself, with no conversion.
      if (dataType.equals(FlowDataType.JsonNode)) return value;
      return JsonHelper.fromJson(value, dataType.convertToJavaClass);
    }

    // With no data type the JSON is returned as its string form.
    return JsonHelper.stringify(value);
  }

  @NotNull
  public static String toUpperCase(String propertyId) {
    // For example, "HomeDir" becomes "HOME_DIR".
    return CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, propertyId);
  }

}
