package com.draradex.workflow.engine.core.v2.utils;

/**
 * Marker for messages that Akka serializes as JSON (bound to the Jackson serializer in the Akka
 * serialization settings).
 */
public interface JsonSerializable {
}
