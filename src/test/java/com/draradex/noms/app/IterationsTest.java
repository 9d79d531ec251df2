package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The iteration jobs: start, stop (the DAG's abort), delete and push (see ExecutionSubscriptionsTest for push). */
@ExtendWith(TestApp.Licensed.class)
class IterationsTest {

    static final String ITERATIONS = "query($id: String!) { getExecutionIterations(input: {executionId: $id, page: 1, limit: 10}) { total } }";

    @Test
    void startIterationRunsEveryNodeOfTheWorkflow() throws Exception {
        long id = Executions.appender("Iterate");
        String refused = TestApp.graphql("mutation($in: IterationStartInput!) { startIteration(input: $in) { id } }",
            Map.of("in", Map.of("input", Map.of("id", id, "env", "DEV", "executeAsUserName", ""), "startType", "ALL")))
            .at("/errors/0/message").asText();
        assertTrue(refused.contains("is offline"), refused);

        Executions.start(id);
        JsonNode first = Executions.finished(Executions.iterate(id, "DEV", Map.of()));
        assertEquals("COMPLETED", first.get("status").asText());
        assertEquals(Map.of("left", "COMPLETED", "right", "COMPLETED", "append", "COMPLETED"), Executions.statuses(first));
        String second = Executions.iterate(id, "DEV", Map.of());
        assertEquals(2, TestApp.data("query($id: String!) { getExecutionIteration(iterationId: $id) { iteration } }", Map.of("id", second))
            .at("/getExecutionIteration/iteration").asInt());
    }

    @Test
    void stopAbortsARunningIterationWhichOnlyThenCanBeDeleted() throws Exception {
        long id = Executions.appender("Stop iteration", Map.of(),
            Executions.source("left", Executions.BUSY + Executions.table(1)), Executions.source("right", Executions.table(3)));
        String execution = Executions.start(id);
        String iteration = Executions.iterate(id, "DEV", Map.of());
        TestWorkflows.await(() -> "RUNNING".equals(Executions.statuses(TestApp.data(Executions.ITERATION, Map.of("id", iteration))
            .get("getExecutionIteration")).get("left")), 10);
        String delete = "mutation($id: String!) { deleteIteration(iterationId: $id) { t } }";
        assertTrue(TestApp.graphql(delete, Map.of("id", iteration)).at("/errors/0/message").asText().contains("The iteration is running"));

        TestApp.data("mutation($in: IterationStopInput!) { stopIteration(input: $in) { t } }",
            Map.of("in", Map.of("workFlowId", id, "env", "DEV", "iterationId", iteration)));
        // The iteration's own end can be stored a moment before the stop marks it aborted.
        TestWorkflows.await(() -> "ABORTED".equals(TestApp.data(Executions.ITERATION, Map.of("id", iteration))
            .at("/getExecutionIteration/status").asText()), 30);
        JsonNode stopped = Executions.finished(iteration);
        assertEquals("ABORTED", stopped.get("status").asText());
        assertEquals("ABORTED", Executions.statuses(stopped).get("left"));
        assertNotEquals("COMPLETED", Executions.statuses(stopped).get("append"));

        TestApp.data(delete, Map.of("id", iteration));
        assertEquals(0, TestApp.data(ITERATIONS, Map.of("id", execution)).at("/getExecutionIterations/total").asInt());
    }
}
