/*
 * Tests two PROD engine jobs: bringing back executions that were stopped as recoverable, and the
 * periodic clean-up that trims an execution's iterations to its configured limit. Both tests
 * deploy an appender workflow with Executions and then observe the first entry of the PROD
 * executions list through prodExecution.
 */
package com.draradex.workflow.engine.core.manager;

import com.draradex.noms.app.Executions;
import com.draradex.noms.app.TestApp;
import com.draradex.noms.app.TestWorkflows;
import com.fasterxml.jackson.databind.JsonNode;
import models.workflow.builder.WorkFlowEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The engine's duties: recovering live PROD executions at start, and the periodic clean-up of old iterations. */
@ExtendWith(TestApp.Licensed.class)
class EngineDutiesTest {

    /**
     * Fetches one entry of the workflow's PROD executions with its status, whether its manager is
     * running, and whether it may be recovered.
     */
    static final String PROD = "query($id: Long!) { getExecutionsList(input: {workFlowId: $id, env: PROD, page: 1, limit: 1})"
        + " { list { id status managerAlive recoverable } } }";

    static JsonNode prodExecution(long id) {
        return TestApp.data(PROD, Map.of("id", id)).at("/getExecutionsList/list/0");
    }

    @Test
    void aLiveProdExecutionIsRecoveredAfterARestart() throws Exception {
        long id = Executions.appender("Recover");
        Executions.deploy(id);
        WorkFlowFactory factory = TestApp.app().injector().instanceOf(WorkFlowFactory.class);
        // What the shutdown does to each running manager.
        factory.stop(WorkFlowExecutionManager.StopInputs.builder().key(WorkFlowBase.buildKey(id, WorkFlowEnvironment.PROD))
            .stopMessage("Server shutting down").recoverable(true).build());
        JsonNode stopped = prodExecution(id);
        // After the stop the execution stays listed, OFFLINE with no running manager but still
        // recoverable.
        assertEquals("OFFLINE", stopped.get("status").asText());
        assertFalse(stopped.get("managerAlive").asBoolean());
        assertTrue(stopped.get("recoverable").asBoolean());

        // The recovery future must complete with true within 60 seconds.
        assertTrue(factory.recoverLiveExecutionsAsync().get(60, TimeUnit.SECONDS));
        TestWorkflows.await(() -> prodExecution(id).get("managerAlive").asBoolean(), 10);
        JsonNode recovered = prodExecution(id);
        // The same execution id shows recovery resumes the stopped execution instead of starting a
        // new one.
        assertEquals(stopped.get("id"), recovered.get("id"));
        assertEquals("LIVE", recovered.get("status").asText());
        // An iteration run after recovery must complete, proving the manager works again.
        assertEquals("COMPLETED", Executions.finished(Executions.iterate(id, "PROD", Map.of())).get("status").asText());
    }

    @Test
    void thePeriodicCleanUpKeepsTheLastIterationsOnly() throws Exception {
        // Clean-up is switched on with a limit of 10 iterations, over two sources of 1 and 3 rows.
        long id = Executions.appender("Clean up", Map.of("autoCleanUpHistory", true, "autoCleanUpLimit", 10),
            Executions.source("left", Executions.table(1)), Executions.source("right", Executions.table(3)));
        Executions.deploy(id);
        String last = null;
        // Twelve iterations is two more than the limit, so the clean-up has something to remove.
        for (int i = 0; i < 12; i++) {
            last = Executions.iterate(id, "PROD", Map.of());
        }
        Executions.finished(last);
        String total = "query($id: String!) { getExecutionIterations(input: {executionId: $id, page: 1, limit: 20}) { total } }";
        Map<String, String> execution = Map.of("id", prodExecution(id).get("id").asText());
        // The job first runs a minute after the start, then every 90 s (workflow.prod is true in the tests).
        TestWorkflows.await(() -> TestApp.data(total, execution).at("/getExecutionIterations/total").asInt() <= 10, 150);
        // The total is exactly 10, so the clean-up removes iterations down to the limit and no
        // further.
        assertEquals(10, TestApp.data(total, execution).at("/getExecutionIterations/total").asInt());
    }
}
