package com.draradex.workflow.engine.core.compiler;

/**
 * Selects how compileTextWithType treats the text; the property paths here always pass SCRIPT.
 */
public enum CompileType {
    /**
     * Its CONST value, no need to compile, just will compile normal text values
     */
    CONST,
    /**
     * Expression value, in format xxx ${VALUE} xxx
     */
    EXPRESSION,
    /**
     * Its whole Script value which will return whatsoever
     */
    SCRIPT,
}
