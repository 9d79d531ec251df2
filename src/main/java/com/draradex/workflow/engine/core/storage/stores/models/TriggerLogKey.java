package com.draradex.workflow.engine.core.storage.stores.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Position of a trigger log line: its transaction id and timestamp (epoch millis).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TriggerLogKey {

  private String transactionId;
  private long timestamp;

}
