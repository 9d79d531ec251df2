package com.draradex.workflow.engine.core.storage.stores.models;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Live counters of an execution manager: iterations in total, completed, queued, active, failed
 * and buffered, the database and data sizes in bytes, and the number of executions of the
 * workflow in this environment.
 */
@Getter
@ToString
public class ManagerStats {

  /**
   * The getters return the AtomicLongs themselves, so callers update the shared counters in place
   * without locks.
   */
  private final AtomicLong total = new AtomicLong();
  private final AtomicLong completed = new AtomicLong();
  private final AtomicLong queued = new AtomicLong();
  private final AtomicLong active = new AtomicLong();
  private final AtomicLong failed = new AtomicLong();
  private final AtomicLong buffered = new AtomicLong();
  private final AtomicLong dbFileSizeBytes = new AtomicLong();
  private final AtomicLong dataSizeBytes = new AtomicLong();

  /**
   * Volatile, so a set on one thread is seen by readers on other threads.
   */
  @Setter
  private volatile int executions;

}
