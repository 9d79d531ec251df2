package com.draradex.workflow.engine.core.logging;

import ch.qos.logback.classic.PatternLayout;

/**
 * Logback's pattern encoder, giving access to the pattern layout it builds on start(), so the
 * appender can lay out events for its listeners with the same pattern as the file.
 */
public class PatternLayoutEncoder extends ch.qos.logback.classic.encoder.PatternLayoutEncoder {

    public PatternLayout getPatternLayout() {
        // Null before start() builds the layout; Logback's pattern encoder builds a PatternLayout,
        // so the cast holds.
        return (PatternLayout) getLayout();
    }
}
