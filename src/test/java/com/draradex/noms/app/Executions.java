package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper for executions: builds a workflow of built-in nodes (ScriptSourceTable "left" and "right" feeding the
 * DataAppender "append") through GraphQL, starts its execution and runs iterations, as the UI does.
 */
public final class Executions {

    public static final String DATA_FRAME = "class com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame";
    public static final String ITERATION = "query($id: String!) { getExecutionIteration(iterationId: $id) { status running"
        + " nodes { processId status startedAt endAt } } }";

    private Executions() {
    }

    /** A script for ScriptSourceTable: the table of one column "a" holding these values. */
    public static String table(int... values) {
        StringBuilder csv = new StringBuilder("a");
        for (int value : values) {
            csv.append("\\n").append(value);
        }
        return "Table.read().csv('" + csv + "', 't')";
    }

    /** A ScriptSourceTable node running code; a mutable map, so a test can add fields (ui, execution...). */
    public static Map<String, Object> source(String id, String code) {
        return new HashMap<>(TestWorkflows.node(id, "ScriptSourceTable", Map.of("code", code), List.of()));
    }

    /** Creates the DEV workflow left -> append <- right with these workflow configs; answers its id. */
    public static long appender(String name, Map<String, ?> configs, Map<String, Object> left, Map<String, Object> right) {
        long id = TestApp.data(StartTest.CREATE, Map.of("name", name)).at("/workFlowCreate/parent/id").asLong();
        List<?> nodes = List.of(left, right, TestWorkflows.node("append", "DataAppender", Map.of(), List.of()));
        List<?> connections = List.of(
            TestWorkflows.connection("c1", "ScriptSourceTable", "left", "True", "append", "LeftDataFrame", DATA_FRAME),
            TestWorkflows.connection("c2", "ScriptSourceTable", "right", "True", "append", "RightDataFrame", DATA_FRAME));
        TestApp.data("mutation($in: WorkFlowInput!) { workFlowUpdate(input: $in) { parent { id } } }", Map.of("in", Map.of(
            "name", name, "description", "d", "configs", configs, "ui", Map.of(), "propsRefs", List.of(), "revision", 1,
            "input", Map.of("id", id, "env", "DEV", "nodesConnectionsProperties",
                Map.of("inputNodes", nodes, "inputConnections", connections, "inputGlobalProperties", List.of())))));
        return id;
    }

    /** The appender workflow with left giving rows 1, 2 and right row 3. */
    public static long appender(String name) {
        return appender(name, Map.of(), source("left", table(1, 2)), source("right", table(3)));
    }

    /** workFlowExecutionStart of the DEV execution; answers its id. */
    public static String start(long id) {
        return TestApp.data("mutation($in: WorkFlowExecutionInput!) { workFlowExecutionStart(input: $in) { id } }",
            Map.of("in", Map.of("input", Map.of("id", id, "env", "DEV")))).at("/workFlowExecutionStart/id").asText();
    }

    /** startIteration (run all, plus the given input fields) without waiting; answers the iteration id. */
    public static String iterate(long id, String env, Map<String, ?> extra) {
        Map<String, Object> in = new HashMap<>(Map.of("input", Map.of("id", id, "env", env, "executeAsUserName", ""), "startType", "ALL"));
        in.putAll(extra);
        return TestApp.data("mutation($in: IterationStartInput!) { startIteration(input: $in) { id } }", Map.of("in", in))
            .at("/startIteration/id").asText();
    }

    /** Waits (up to 30 s) for the iteration to end; answers it with its nodes (see {@link #ITERATION}). */
    public static JsonNode finished(String iterationId) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            JsonNode iteration = TestApp.data(ITERATION, Map.of("id", iterationId)).get("getExecutionIteration");
            if (!iteration.get("running").asBoolean() && List.of("COMPLETED", "FAILED", "ABORTED").contains(iteration.get("status").asText())) {
                return iteration;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Iteration " + iterationId + " did not end");
    }

    /** The status of each node of an iteration answered by {@link #finished}, by process id. */
    public static Map<String, String> statuses(JsonNode iteration) {
        Map<String, String> statuses = new HashMap<>();
        iteration.get("nodes").forEach(node -> statuses.put(node.get("processId").asText(), node.get("status").asText()));
        return statuses;
    }
}
