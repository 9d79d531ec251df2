package com.draradex.workflow.engine.core.storage.stores.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of a trigger's log lines, oldest first, with the positions of its two ends.
 */
@Getter
@AllArgsConstructor
@ToString
public class TriggerLogs {

  private final List<String> logs;
  /**
   * Since logs run oldest first, from is the position of the oldest line and to is the position of
   * the newest.
   */
  private final TriggerLogKey from;
  private final TriggerLogKey to;

}
