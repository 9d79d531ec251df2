/*
 * Lists the four value serialization formats that can be named.
 */
package com.draradex.workflow.engine.core.storage.rocksdb;

public enum SerializationType {
  FST, KRYO, JDK, JSON
}
