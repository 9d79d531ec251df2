/*
 * Each test builds the appender workflow with its own left node, runs one DEV iteration through
 * run and checks the finished iteration's JSON: its overall status, each node's status, and the
 * start and end instants that node looks up by processId.
 */
package com.draradex.workflow.engine.dag;

import com.draradex.noms.app.Executions;
import com.draradex.noms.app.TestApp;
import com.draradex.noms.app.TestWorkflows;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.time.Instant;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the DAG executor (DefaultExecutor, TERMINATING), seen through iterations of the appender workflow
 * (left -> append <- right). Abort is in IterationsTest (stopIteration).
 */
@ExtendWith(TestApp.Licensed.class)
class DagRulesTest {

    /**
     * Creates the workflow with the given left node and a right source of table(3), starts it, and
     * returns what Executions.finished gives for one DEV iteration; extraStart goes to
     * Executions.iterate unchanged.
     */
    static JsonNode run(Map<String, Object> left, Map<String, ?> extraStart) throws Exception {
        long id = Executions.appender("Dag", Map.of(), left, Executions.source("right", Executions.table(3)));
        Executions.start(id);
        return Executions.finished(Executions.iterate(id, "DEV", extraStart));
    }

    static JsonNode node(JsonNode iteration, String processId) {
        for (JsonNode node : iteration.get("nodes")) {
            if (node.get("processId").asText().equals(processId)) return node;
        }
        // The message carries the whole iteration, so a missing processId shows which nodes did
        // exist.
        throw new AssertionError("No node " + processId + " in " + iteration);
    }

    @Test
    void aNodeStartsOnlyAfterAllItsParentsEnded() throws Exception {
        JsonNode iteration = run(Executions.source("left", Executions.table(1)), Map.of());
        assertEquals("COMPLETED", iteration.get("status").asText());
        Instant appendStart = Instant.parse(node(iteration, "append").get("startedAt").asText());
        for (String parent : new String[]{"left", "right"}) {
            // Not before means append's startedAt may equal a parent's endAt: both at the same
            // instant passes, while append starting one millisecond earlier fails.
            assertFalse(appendStart.isBefore(Instant.parse(node(iteration, parent).get("endAt").asText())), iteration.toString());
        }
    }

    @Test
    void aSkippedParentSkipsItsChildButNotItsSibling() throws Exception {
        Map<String, Object> left = Executions.source("left", Executions.table(1));
        // valid false with a CONFIGURATION cause keeps left from running: it stays QUEUED, its
        // child append is SKIPPED, right still completes, and the iteration counts as COMPLETED,
        // not FAILED.
        left.put("ui", Map.of("x", 0, "y", 0, "enabled", true, "valid", false,
            "validationCause", Map.of("type", "CONFIGURATION", "message", "not set")));
        JsonNode iteration = run(left, Map.of("processId", "left"));
        assertEquals(Map.of("left", "QUEUED", "right", "COMPLETED", "append", "SKIPPED"), Executions.statuses(iteration));
        assertEquals("COMPLETED", iteration.get("status").asText());
    }

    @Test
    void aFailedNodeStopsTheRunButRunningSiblingsFinish() throws Exception {
        JsonNode iteration = run(Executions.source("left", "'no table'"), Map.of());
        assertEquals("FAILED", iteration.get("status").asText());
        // Unlike the skipped case, the child of a failed node stays QUEUED and never gets a
        // startedAt, while right still completes.
        assertEquals(Map.of("left", "FAILED", "right", "COMPLETED", "append", "QUEUED"), Executions.statuses(iteration));
        assertTrue(node(iteration, "append").get("startedAt").isNull());
        TestWorkflows.await(() -> Executions.details(iteration.get("id").asText(), "left").get("messages").toString()
            .contains("Script response with error: no table"), 10);
    }

    @Test
    void aNodePastItsTimeoutFails() throws Exception {
        Map<String, Object> left = Executions.source("left", Executions.BUSY + Executions.table(1));
        // BUSY is put ahead of table(1) in left's script; PT1S is an ISO-8601 duration of one
        // second, and with timeOutCheck on, left must fail once it passes it.
        left.put("execution", Map.of("timeOutCheck", true, "executionTimeout", "PT1S"));
        long started = System.currentTimeMillis();
        JsonNode iteration = run(left, Map.of());
        assertEquals("FAILED", iteration.get("status").asText());
        assertEquals(Map.of("left", "FAILED", "right", "COMPLETED", "append", "QUEUED"), Executions.statuses(iteration));
        // The 10000 ms wall-clock bound covers setup and run together, so the one-second timeout
        // must have ended left well before then.
        assertTrue(System.currentTimeMillis() - started < 10000);
    }
}
