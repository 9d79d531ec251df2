package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: node types registered, GraphQL answering, and without the licence, queries and nodes refusing. */
class StartTest {

    @Test
    void registersEveryBuiltInNodeType() {
        JsonNode nodes = TestApp.data("{ registeredNodes { id ports { direction name } } }", Map.of()).get("registeredNodes");
        assertEquals(20, nodes.size());
        assertTrue(nodes.toString().contains("{\"id\":\"FileRenamer\",\"ports\":[{\"direction\":\"INPUT\",\"name\":\"InputFile\"}"), nodes.toString());
    }

    @Test
    void licensedOperationRefusesWithoutLicence() {
        JsonNode response = TestApp.graphql("{ getWorkFlow(workFlowId: 1, env: DEV) { env } }");
        assertTrue(response.at("/errors/0/message").asText().contains("You don't have license to use B2Data"), response.toString());
    }

    @Test
    void nodeRefusesWithoutLicence() throws Exception {
        long id = Executions.appender("Unlicensed");
        Executions.start(id);
        String iteration = Executions.iterate(id, "DEV", Map.of());
        assertEquals("FAILED", Executions.statuses(Executions.finished(iteration)).get("left"));
        // Node messages are stored a moment after the node ends.
        TestWorkflows.await(() -> Executions.details(iteration, "left").get("messages").toString()
            .contains("You don't have a license to use ScriptSourceTable"), 10);
    }

    @Test
    void triggerRefusesWithoutLicence() {
        Map<String, Object> trigger = TestWorkflows.node("t", "HttpTrigger", Map.of(), List.of());
        trigger.put("execution", Map.of());
        long id = TestWorkflows.create("Unlicensed trigger", List.of(trigger), List.of(), List.of());
        Executions.start(id);
        JsonNode response = TestApp.graphql("mutation($in: TriggerStartStopInput!) { triggerStart(input: $in) { t } }", Map.of("in", Map.of("input",
            Map.of("id", id, "env", "DEV", "nodesConnectionsProperties", Map.of("inputNodes", List.of(trigger), "inputConnections", List.of(),
                "inputGlobalProperties", List.of())), "triggers", List.of("t"))));
        assertTrue(response.at("/errors/0/message").asText().contains("You don't have a license to use the trigger HttpTrigger"), response.toString());
    }
}
