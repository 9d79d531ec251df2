package com.draradex.workflow.engine.core.v2.utils;

/**
 * Marker for actor messages meant to be serialized as JSON. Only a marker: no Akka serializer is
 * bound to it, so the messages are never serialized while they stay in one JVM.
 */
public interface JsonSerializable {
}
