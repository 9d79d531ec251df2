package com.draradex.workflow.engine.core.models.node.trigger;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import play.data.FormFactory;
import play.mvc.Http;

/**
 * The HTTP request that fired a REACTIVE trigger, with the form factory to bind its form data and
 * the path it arrived on. Polled (THREAD) triggers receive null instead.
 */
@Builder
@Getter
@ToString
public class HttpFlowInput {

  private final Http.Request req;
  /**
   * Left out of toString: the factory is a service, not request data.
   */
  @ToString.Exclude
  private final FormFactory formFactory;
  private final String path;

}
