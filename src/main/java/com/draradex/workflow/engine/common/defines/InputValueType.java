/*
 * Defines the types an input value can take.
 */
package com.draradex.workflow.engine.common.defines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum InputValueType {
    FIELD,
    VIRTUALFIELD,
    AGGREGATEDFIELD,
    AGGREGATEDVIRTUALFIELD,
    OBJECT,
    STRING,
    NUMBER,
    INTEGER,
    DOUBLE,
    DATE,
    ANY;

    /**
     * Filled once, in declaration order, when the enum class initializes.
     */
    public static final List<InputValueType> lookup = new ArrayList<>();
    static {
        Collections.addAll(lookup, values());
    }
}
