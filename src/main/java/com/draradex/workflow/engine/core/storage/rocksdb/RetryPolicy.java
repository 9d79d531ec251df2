/*
 * Declares a retry contract, annotated as not thread-safe, so an instance must not be shared
 * across threads.
 */
package com.draradex.workflow.engine.core.storage.rocksdb;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface RetryPolicy {
  int getAttemptCount();
  boolean attempt();
}
