/*
 * Callback interface receiving each logging event with its rendered text line.
 */
package com.draradex.workflow.engine.core.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

@FunctionalInterface
public interface OnLogEvent {
  void on(ILoggingEvent event, String log);
}
