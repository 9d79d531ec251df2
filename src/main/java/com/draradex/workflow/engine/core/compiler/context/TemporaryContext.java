/*
 * Scratch copy of an existing context: it takes the same parent, iteration and node id as the
 * source and copies the source's variables and functions into itself. On close it removes each key
 * that was written through its own set. Meant for try-with-resources so the removal runs even when
 * the body throws.
 */
package com.draradex.workflow.engine.core.compiler.context;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Better use it in a try-with-resources block to ensure its automatically get closed
 */
public class TemporaryContext extends AbstractContext implements AutoCloseable {

    static private final Logger log = LoggerFactory.getLogger(TemporaryContext.class);
    private final String contextId;
    private final long iteration;// Current iteration number (Required)
    private final String nodeId; // Current nodeId (Required)

    private final Set<String> temporaryAdded = new HashSet<>();

    public TemporaryContext(final String contextId, final @NotNull AbstractContext copyFrom) {
        // The source's parent, not the source itself, becomes the parent, so the copy sits beside
        // the source in the chain.
        super(copyFrom.getParentContext());
        this.contextId = contextId;
        this.iteration = copyFrom.getIteration();
        this.nodeId = copyFrom.getNodeId();

        // Entries that carry a node property keep it through setProperty; plain values go through
        // set and are therefore tracked for removal on close.
        copyFrom.forEach((key, nodeProperty, contextValue) -> {
            if (nodeProperty != null) {
                setProperty(key, contextValue, nodeProperty);
            } else {
                set(key, contextValue);
            }
        });
        copyFrom.forEachFunc((key, nodeProperty, contextValue) -> functionAdd(key, contextValue));
        log.trace("Created temporary context id {}.", contextId);
    }

    @Override
    public void set(String name, Object value) {
        // Recorded before storing so close can remove it later; a name set twice is tracked once
        // because the tracker is a set.
        temporaryAdded.add(name);
        super.set(name, value);
    }


    @Override
    public void close() throws Exception {
        // Removes only names recorded by set, then clears the tracker, so a second close removes
        // nothing more.
        for (String key : temporaryAdded) {
            this.remove(key);
        }
        temporaryAdded.clear();
        log.trace("Closing temporary context id {}", contextId);
    }

    @Override
    public long getIteration() {
        return this.iteration;
    }

    @Override
    public String getNodeId() {
        return this.nodeId;
    }
}
