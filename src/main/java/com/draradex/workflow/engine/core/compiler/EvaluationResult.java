/*
 * Immutable, builder-made result that pairs an evaluated value with the names of the variables it
 * used.
 */
package com.draradex.workflow.engine.core.compiler;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class EvaluationResult {

    private final Object value;
    private final Set<String> usedVariables;

}
