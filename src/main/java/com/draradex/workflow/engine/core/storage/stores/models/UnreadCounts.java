package com.draradex.workflow.engine.core.storage.stores.models;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Unread message counters of an execution: total messages, unread infos, warnings and errors, the
 * time the messages were last seen (null if never) and the iterations not seen yet since the last
 * seen iteration.
 */
@Builder
@Getter
@ToString
public class UnreadCounts {

  /**
   * Boxed fields: any field the builder is not given stays null, not 0.
   */
  public final Long total;
  public final Long unreadInfo;
  public final Long unreadWarn;
  public final Long unreadError;
  public final Instant lastSeen;
  public final Long unSeenIterations;
  public final Long lastSeenIteration;

}
