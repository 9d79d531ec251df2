package com.draradex.workflow.engine.core.storage.stores.models;

import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of a trigger's messages: the messages, the timestamp the page was asked from, and the
 * timestamp of the last message in it (0 when empty), to ask for the next page.
 */
@Getter
@AllArgsConstructor
@ToString
public class TriggerMessages {

  private final List<NodeProcessorMessage> messages;
  /**
   * This is the requested start and is not taken from the messages; only toTimestamp is.
   */
  private final long timestamp;
  private final long toTimestamp;

}
