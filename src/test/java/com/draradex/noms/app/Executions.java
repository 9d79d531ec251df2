package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper for executions: builds a workflow of built-in nodes (ScriptSourceTable "left" and "right" feeding the
 * DataAppender "append"), deploys it or starts its execution, runs iterations and reads what their nodes sent, as the UI does.
 */
public final class Executions {

    public static final String DATA_FRAME = "class com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame";
    public static final String ITERATION = "query($id: String!) { getExecutionIteration(iterationId: $id) { id status running"
        + " nodes { processId status startedAt endAt } } }";
    public static final String DETAILS = "query($id: String!, $node: String!) { getExecutionNodeDetails(iterationId: $id, processId: $node,"
        + " filter: {page: 1, limit: 10}) { executionNode { status } messages { title message } properties { id value } data { list { portId dir dataJson } } } }";
    /** A script start that keeps its node busy for a few seconds. */
    public static final String BUSY = "var n = 0; while (n < 300000000) { n = n + 1; } ";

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

    /** A ScriptSourceTable node running code (a mutable map, see {@link TestWorkflows#node}). */
    public static Map<String, Object> source(String id, String code) {
        return TestWorkflows.node(id, "ScriptSourceTable", Map.of("code", code), List.of());
    }

    /** Creates the DEV workflow left -> append <- right with these workflow configs; answers its id. */
    public static long appender(String name, Map<String, ?> configs, Map<String, Object> left, Map<String, Object> right) {
        long id = TestWorkflows.create(name);
        TestWorkflows.update(id, name, configs, List.of(), List.of(left, right, TestWorkflows.node("append", "DataAppender", Map.of(), List.of())),
            List.of(TestWorkflows.connection("c1", "ScriptSourceTable", "left", "True", "append", "LeftDataFrame", DATA_FRAME),
                TestWorkflows.connection("c2", "ScriptSourceTable", "right", "True", "append", "RightDataFrame", DATA_FRAME)), List.of());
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

    /** workFlowDeploy of the workflow to PROD, started; answers the PROD execution id. */
    public static String deploy(long id) {
        return TestApp.data("mutation($in: WorkFlowDeployInput!) { workFlowDeploy(input: $in) { executionId } }",
            Map.of("in", Map.of("workFlowId", id, "type", "LOCAL", "autoStart", true, "comments", "v1"))).at("/workFlowDeploy/executionId").asText();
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
        JsonNode[] iteration = new JsonNode[1];
        TestWorkflows.await(() -> {
            iteration[0] = TestApp.data(ITERATION, Map.of("id", iterationId)).get("getExecutionIteration");
            return !iteration[0].get("running").asBoolean() && List.of("COMPLETED", "FAILED", "ABORTED").contains(iteration[0].get("status").asText());
        }, 30);
        return iteration[0];
    }

    /** The status of each node of an iteration answered by {@link #finished}, by process id. */
    public static Map<String, String> statuses(JsonNode iteration) {
        Map<String, String> statuses = new HashMap<>();
        iteration.get("nodes").forEach(node -> statuses.put(node.get("processId").asText(), node.get("status").asText()));
        return statuses;
    }

    /** getExecutionNodeDetails of the node (see {@link #DETAILS}). */
    public static JsonNode details(String iteration, String node) {
        return TestApp.data(DETAILS, Map.of("id", iteration, "node", node)).get("getExecutionNodeDetails");
    }

    /** The dataJson the node sent on its output port, or null. */
    public static JsonNode output(String iteration, String node, String port) {
        for (JsonNode wrap : details(iteration, node).at("/data/list")) {
            if (wrap.get("dir").asText().equals("OUTPUT") && wrap.get("portId").asText().equals(port)) {
                return wrap.get("dataJson");
            }
        }
        return null;
    }

    /** The rows (header first) of the table the node sent on its output port. */
    public static String outputTable(String iteration, String node, String port) {
        return TestApp.data("query($id: String!, $node: String!, $data: String!) { getExecutionTableData(iterationId: $id, processId: $node,"
                + " nodeDataId: $data, dataDirection: OUTPUT, filter: {page: 1, limit: 10}) }",
            Map.of("id", iteration, "node", node, "data", output(iteration, node, port).get("id").asText())).get("getExecutionTableData").toString();
    }

    /** The content of a file a node sent, read through its download link. */
    public static String content(JsonNode file) {
        return new String(TestApp.download(file.get("link").asText()), StandardCharsets.UTF_8);
    }

    /** The properties of the node in the iteration, by id. */
    public static Map<String, JsonNode> properties(String iteration, String node) {
        Map<String, JsonNode> properties = new HashMap<>();
        details(iteration, node).get("properties").forEach(property -> properties.put(property.get("id").asText(), property.get("value")));
        return properties;
    }
}
