/*
 * Drives the DEV execution jobs of appender workflows through GraphQL and checks the status each
 * job leaves behind. Each test builds its own workflow, so executions never cross tests. STOP,
 * LIST and MESSAGES are reused wherever a job's effect has to be read back, and input wraps a
 * workflow id into the nested execution input that start, reset and reload take. Expected refusals
 * are read from the first error message of TestApp.graphql.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The execution jobs: start, stop, reset, reload and remove of a DEV execution. */
@ExtendWith(TestApp.Licensed.class)
class ExecutionActionsTest {

    /**
     * Stops without force and reads back paused, so a test can see that the execution was paused
     * and not removed.
     */
    static final String STOP = "mutation($id: Long!) { workFlowExecutionStop(workFlowId: $id, env: DEV) { id status data { paused } } }";
    /**
     * Lists up to ten DEV executions with their total, used to count what remains after reset and
     * remove.
     */
    static final String LIST = "query($id: Long!) { getExecutionsList(input: {workFlowId: $id, env: DEV, page: 1, limit: 10}) { total list { id status } } }";
    /**
     * Fetches up to twenty of the execution's messages, where the reload test looks for its
     * notices.
     */
    static final String MESSAGES = "query($id: String!) { getExecutionMessages(executionId: $id, dir: OLDER, timestamp: 0, limit: 20) { message } }";

    /**
     * Nests the id twice, as variable in and then as field input, so input(id).get("in") gives the
     * WorkFlowExecutionInput value alone for queries that have other variables.
     */
    static Map<String, Object> input(long id) {
        return Map.of("in", Map.of("input", Map.of("id", id, "env", "DEV")));
    }

    @Test
    void startMakesTheExecutionLiveAndASecondStartKeepsIt() {
        long id = Executions.appender("Start");
        String start = "mutation($in: WorkFlowExecutionInput!) { workFlowExecutionStart(input: $in) { id status managerAlive } }";
        JsonNode first = TestApp.data(start, input(id)).get("workFlowExecutionStart");
        assertEquals("LIVE", first.get("status").asText());
        assertTrue(first.get("managerAlive").asBoolean());
        // Starting again while the execution is LIVE returns the same execution id and does not
        // create another.
        assertEquals(first.get("id"), TestApp.data(start, input(id)).at("/workFlowExecutionStart/id"));
    }

    @Test
    void stopPausesTheExecutionWhichOnlyAForcedStartRestarts() {
        long id = Executions.appender("Stop");
        Executions.start(id);
        JsonNode stopped = TestApp.data(STOP, Map.of("id", id)).get("workFlowExecutionStop");
        assertEquals("OFFLINE", stopped.get("status").asText());
        assertTrue(stopped.at("/data/paused").asBoolean());
        // A second stop fails, because the first stop left no manager running.
        assertTrue(TestApp.graphql(STOP, Map.of("id", id)).at("/errors/0/message").asText().contains("No manager is running"));

        String start = "mutation($in: WorkFlowExecutionInput!, $force: Boolean!) { workFlowExecutionStart(input: $in, forceStart: $force) { status } }";
        // A paused execution stays OFFLINE on a plain start; only forceStart true brings it back
        // to LIVE.
        assertEquals("OFFLINE", TestApp.data(start, Map.of("in", input(id).get("in"), "force", false)).at("/workFlowExecutionStart/status").asText());
        assertEquals("LIVE", TestApp.data(start, Map.of("in", input(id).get("in"), "force", true)).at("/workFlowExecutionStart/status").asText());
    }

    @Test
    void resetReplacesTheExecutionAndDeletesTheOldOne() throws Exception {
        long id = Executions.appender("Reset");
        String old = Executions.start(id);
        // An iteration runs first, so the old execution has history that the reset must discard.
        Executions.finished(Executions.iterate(id, "DEV", Map.of()));
        JsonNode reset = TestApp.data("mutation($in: WorkFlowExecutionInput!) { workFlowExecutionReset(input: $in) { id status } }", input(id))
            .get("workFlowExecutionReset");
        assertNotEquals(old, reset.get("id").asText());
        assertEquals("LIVE", reset.get("status").asText());
        // The reset returned a new id and the list holds only that one, so the old execution was
        // deleted.
        JsonNode list = TestApp.data(LIST, Map.of("id", id)).get("getExecutionsList");
        assertEquals(1, list.get("total").asInt());
        assertEquals(reset.get("id"), list.at("/list/0/id"));
    }

    @Test
    void reloadAppliesConfigsWithOrWithoutRestart() {
        long id = Executions.appender("Reload");
        String execution = Executions.start(id);
        String reload = "mutation($in: WorkFlowExecutionInput!, $restart: Boolean!) { workFlowExecutionReload(input: $in, restart: $restart)"
            + " { id configs { logLevel { value } } } }";
        // configs sits beside input in the reload input; logLevel DEBUG is applied once without a
        // restart and then again with one.
        Map<String, Object> in = Map.of("input", Map.of("id", id, "env", "DEV"), "configs", Map.of("logLevel", "DEBUG"));
        JsonNode applied = TestApp.data(reload, Map.of("in", in, "restart", false)).get("workFlowExecutionReload");
        assertEquals("DEBUG", applied.at("/configs/logLevel/value").asText());
        TestApp.data(reload, Map.of("in", in, "restart", true));
        // Each reload leaves a message on the execution that says which way the change was
        // applied.
        String messages = TestApp.data(MESSAGES, Map.of("id", execution)).toString();
        assertTrue(messages.contains("Applied config changes without restart"), messages);
        assertTrue(messages.contains("Config changes has been applied with a restart"), messages);

        // This workflow never had an execution started, so reload returns null, yet the configs
        // are still stored on the workflow and read back through getWorkFlow.
        long unstarted = Executions.appender("Reload unstarted");
        Map<String, Object> stored = Map.of("input", Map.of("id", unstarted, "env", "DEV"), "configs", Map.of("logLevel", "DEBUG"));
        assertTrue(TestApp.data(reload, Map.of("in", stored, "restart", false)).get("workFlowExecutionReload").isNull());
        assertEquals("DEBUG", TestApp.data("query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { workFlow { configs { logLevel { value } } } } }",
            Map.of("id", unstarted)).at("/getWorkFlow/workFlow/configs/logLevel/value").asText());
    }

    @Test
    void removeDeletesOnlyAStoppedExecution() throws Exception {
        long id = Executions.appender("Remove");
        String execution = Executions.start(id);
        Executions.finished(Executions.iterate(id, "DEV", Map.of()));
        String remove = "mutation($id: String!) { workFlowExecutionRemove(executionId: $id) { t } }";
        // Removal is refused while the execution still runs, even though its iteration has
        // finished.
        assertTrue(TestApp.graphql(remove, Map.of("id", execution)).at("/errors/0/message").asText().contains("The execution is running now"));

        TestApp.data(STOP, Map.of("id", id));
        // After the stop, the removal succeeds with t equal to 1, and the list total drops to 0.
        assertEquals(1, TestApp.data(remove, Map.of("id", execution)).at("/workFlowExecutionRemove/t").asInt());
        assertEquals(0, TestApp.data(LIST, Map.of("id", id)).at("/getExecutionsList/total").asInt());
        // Removing the same id again fails, because the execution is already gone.
        assertTrue(TestApp.graphql(remove, Map.of("id", execution)).at("/errors/0/message").asText().contains("Execution is missing"));
    }
}
