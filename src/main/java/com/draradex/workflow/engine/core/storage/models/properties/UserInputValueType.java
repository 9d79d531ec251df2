package com.draradex.workflow.engine.core.storage.models.properties;

/**
 * Input kinds; node-metadata defaults use MULTI, custom-value defaults SINGLE.
 */
public enum UserInputValueType {
  MULTI,
  RANGE,
  SINGLE;
}
