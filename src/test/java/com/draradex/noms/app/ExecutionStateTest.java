/*
 * Runs appender workflows whose left source script writes states through StateUtil, then checks
 * those states through export, import and clear. export downloads the exported file and maps each
 * state's name to its value. upload builds a file holding one state, stores it, and returns the id
 * that IMPORT takes as storedFileId. Each test uses its own executions, so no states pass between
 * tests.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import play.libs.Json;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The execution state jobs: export, import (an uploaded file) and clear. */
@ExtendWith(TestApp.Licensed.class)
class ExecutionStateTest {

    /**
     * override decides whether the import replaces the existing states or adds to them, as the
     * last test shows.
     */
    static final String IMPORT = "mutation($id: String!, $file: Long!, $override: Boolean!) {"
        + " importExecutionState(executionId: $id, storedFileId: $file, override: $override) { t } }";

    /**
     * Two steps: the mutation returns a link, and TestApp.download fetches the bytes behind it.
     */
    static byte[] exportFile(String executionId) {
        return TestApp.download(TestApp.data("mutation($id: String!) { exportExecutionState(executionId: $id) }", Map.of("id", executionId))
            .get("exportExecutionState").asText());
    }

    /** The exported states of the execution: each state's name with its value. */
    static Map<String, JsonNode> export(String executionId) {
        Map<String, JsonNode> states = new HashMap<>();
        for (JsonNode state : Json.parse(exportFile(executionId))) {
            // If two entries had the same name, the later one would overwrite the earlier in the
            // map.
            states.put(state.at("/key/name").asText(), state.get("value"));
        }
        return states;
    }

    static long upload(String name, String value) {
        // One state of class java.lang.String at revision 1, laid out with key.name and value
        // where export reads them.
        String state = Json.toJson(List.of(Map.of("key", Map.of("name", name), "classType", "java.lang.String",
            "created", "2026-01-01T00:00:00Z", "modified", "2026-01-01T00:00:00Z", "value", value, "revision", 1))).toString();
        return TestWorkflows.upload("state.json", state.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void exportedStatesImportIntoAnotherExecution() throws Exception {
        long id = Executions.appender("Export state", Map.of(), Executions.source("left",
            "StateUtil.setString('greeting', 'hi'); StateUtil.inc('runs'); " + Executions.table(1)), Executions.source("right", Executions.table(3)));
        String execution = Executions.start(id);
        Executions.finished(Executions.iterate(id, "DEV", Map.of()));
        Map<String, JsonNode> states = export(execution);
        // StateUtil.inc('runs') is stored under runs_cnt, so one iteration leaves 1 there.
        assertEquals("hi", states.get("greeting").asText());
        assertEquals(1, states.get("runs_cnt").asInt());

        String other = Executions.start(Executions.appender("Import exported state"));
        // The exported bytes are uploaded again as a stored file and imported into a fresh
        // execution, which must then hold the same state names.
        TestApp.data(IMPORT, Map.of("id", other, "file", TestWorkflows.upload("state.json", exportFile(execution)), "override", false));
        assertEquals(states.keySet(), export(other).keySet());
    }

    @Test
    void scriptsOfTwoWorkflowsCountTheirOwnIterations() throws Exception {
        long[] ids = new long[2];
        String[] executions = new String[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = Executions.appender("Counter " + i, Map.of(), Executions.source("left", "StateUtil.inc('runs'); " + Executions.table(1)),
                Executions.source("right", Executions.table(3)));
            executions[i] = Executions.start(ids[i]);
            Executions.finished(Executions.iterate(ids[i], "DEV", Map.of()));
        }
        // The first workflow runs a second time, so its counter reaches 2 while the other's stays
        // 1; each execution keeps its own states.
        Executions.finished(Executions.iterate(ids[0], "DEV", Map.of()));
        assertEquals(2, export(executions[0]).get("runs_cnt").asInt());
        assertEquals(1, export(executions[1]).get("runs_cnt").asInt());
    }

    @Test
    void importAddsOrReplacesStatesAndClearRemovesThem() {
        String execution = Executions.start(Executions.appender("Import state"));
        TestApp.data(IMPORT, Map.of("id", execution, "file", upload("a", "x"), "override", false));
        TestApp.data(IMPORT, Map.of("id", execution, "file", upload("b", "y"), "override", false));
        Map<String, JsonNode> both = export(execution);
        assertEquals(2, both.size());
        assertEquals("x", both.get("a").asText());

        // override true drops both a=x and b=y and leaves only the imported b=z.
        TestApp.data(IMPORT, Map.of("id", execution, "file", upload("b", "z"), "override", true));
        Map<String, JsonNode> replaced = export(execution);
        assertEquals(1, replaced.size());
        assertEquals("z", replaced.get("b").asText());

        // Clearing by the name b removes the last state, leaving the export empty.
        TestApp.data("mutation($id: String!) { clearExecutionState(executionId: $id, input: [{name: \"b\"}]) { t } }", Map.of("id", execution));
        assertTrue(export(execution).isEmpty());
        // An unknown stored file id is refused with a message that mentions storedFile.
        assertTrue(TestApp.graphql(IMPORT, Map.of("id", execution, "file", 999999, "override", false)).at("/errors/0/message").asText()
            .contains("storedFile"));
    }
}
