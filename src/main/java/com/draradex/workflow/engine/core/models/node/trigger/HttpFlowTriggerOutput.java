package com.draradex.workflow.engine.core.models.node.trigger;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Answer of a fired trigger. When object is set it is the response body, sent with statusCode
 * (200 unless set); otherwise the response lists the ids of the iterations the trigger created.
 */
@Builder
@Getter
@ToString
public class HttpFlowTriggerOutput {

  private final Object object;
  /**
   * Builder.Default keeps 200 when statusCode isn't set; without it the builder would give 0.
   */
  @Builder.Default
  private final int statusCode = 200;
  private final Set<String> iterations;

}
