package com.draradex.workflow.engine.helpers;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One change between two JSON documents, in the manner of a JSON Patch (RFC 6902) operation:
 * its path is a JSON Pointer, e.g. "/nodes/3/ui/x".
 */
@Getter
@AllArgsConstructor
public class JsonDiffChange {

    public enum Operation {
        ADD,
        REMOVE,
        REPLACE
    }

    private final Operation op;
    private final String path;
    /** The value before the change, null for ADD. */
    private final JsonNode fromValue;
    /** The value after the change, null for REMOVE. */
    private final JsonNode value;

    @Override
    public String toString() {
        // ADD prints only the new value and REMOVE only the old one, since the other side is null.
        // REPLACE prints both, e.g. "REPLACE /a: 1 -> 2".
        switch (op) {
            case ADD:
                return op + " " + path + ": " + value;
            case REMOVE:
                return op + " " + path + ": " + fromValue;
            default:
                return op + " " + path + ": " + fromValue + " -> " + value;
        }
    }
}
