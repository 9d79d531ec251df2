package com.draradex.workflow.engine.core.compiler;

import com.google.common.collect.ImmutableMap;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One piece of code to compile: its type (expression or script), the id its result is stored under
 * in the context, the content, whether it comes from the evaluation room, and, for a script, the
 * variables (name to formula) to compute first and pass in.
 */
@Builder
@Getter
@ToString
public class CompileEntity {

    private final CompileType type;
    private final String id;
    private final String content;
    private final boolean fromEvaluation;
    /**
     * Only set for a script; the builder leaves it null when it is not given.
     */
    private final ImmutableMap<String, String> expressions;

}
