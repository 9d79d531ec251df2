package com.draradex.workflow.engine.core.events;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Sent to a processor when its iteration or trigger is stopped; force asks running work to be
 * interrupted instead of finishing.
 */
@Builder
@Getter
@ToString
public class StopEvent {

    /**
     * A primitive, so it is false unless the builder sets it, which asks for a stop without
     * interrupting.
     */
    private final boolean force;

}
