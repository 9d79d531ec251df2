/*
 * Checks the read-only execution queries and markAsSeen against one fixture built before all
 * tests: an appender workflow whose started DEV execution ran one completed iteration. The three
 * ids sit in static fields, so every test queries the same execution and iteration. Only
 * markAsSeen changes that data, and only the unseen counts it then checks. error returns the first
 * error message, so refusals of unknown ids can be checked beside the successful answers.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The execution queries and markAsSeen, on one DEV execution of the appender workflow that ran one iteration. */
@ExtendWith(TestApp.Licensed.class)
class ExecutionQueriesTest {

    /**
     * Set once by runOneIteration and read by every test.
     */
    static long workFlowId;
    static String executionId;
    static String iterationId;

    @BeforeAll
    static void runOneIteration() throws Exception {
        // The setup turns the license on itself and turns it off again in finally, even when a
        // step throws, so the flag is left off once setup ends.
        TestApp.licensed(true);
        try {
            workFlowId = Executions.appender("Queries");
            executionId = Executions.start(workFlowId);
            iterationId = Executions.iterate(workFlowId, "DEV", Map.of());
            // Waiting for the iteration to finish lets the tests expect it COMPLETED, with its
            // stats and frames stored.
            Executions.finished(iterationId);
        } finally {
            TestApp.licensed(false);
        }
    }

    static String error(String query, Map<String, ?> variables) {
        // The answer from TestApp.graphql keeps the errors array; when there is no error, the
        // missing node makes asText return an empty string.
        return TestApp.graphql(query, variables).at("/errors/0/message").asText();
    }

    @Test
    void listsTheExecutionAndItsIterations() {
        String list = "query($id: Long!) { getExecutionsList(input: {workFlowId: $id, env: DEV, page: 1, limit: 10}) { total list { id status managerAlive } } }";
        JsonNode executions = TestApp.data(list, Map.of("id", workFlowId)).get("getExecutionsList");
        assertEquals(1, executions.get("total").asInt());
        assertEquals(executionId, executions.at("/list/0/id").asText());
        assertTrue(executions.at("/list/0/managerAlive").asBoolean());
        // An unknown workflow id gives an error that names it, not an empty list.
        assertTrue(error(list, Map.of("id", 999999)).contains("Workflow 999999 not found"));

        String iterations = "query($in: ExecutionIterationsFilterInput!) { getExecutionIterations(input: $in) { total list { id status } } }";
        JsonNode all = TestApp.data(iterations, Map.of("in", Map.of("executionId", executionId, "page", 1, "limit", 10))).get("getExecutionIterations");
        assertEquals(1, all.get("total").asInt());
        assertEquals(iterationId, all.at("/list/0/id").asText());
        // Filtering by FAILED gives total 0, because the only iteration completed.
        assertEquals(0, TestApp.data(iterations, Map.of("in", Map.of("executionId", executionId, "status", "FAILED", "page", 1, "limit", 10)))
            .at("/getExecutionIterations/total").asInt());
    }

    @Test
    void managerStatsCountTheCompletedIteration() {
        String stats = "query($id: String!) { getExecutionManagerStats(executionId: $id) { managerAlive queuedIterationsCount stats { completed failed } } }";
        JsonNode answer = TestApp.data(stats, Map.of("id", executionId)).get("getExecutionManagerStats");
        assertTrue(answer.get("managerAlive").asBoolean());
        // The single fixture iteration counts as completed, and none as failed.
        assertEquals(1, answer.at("/stats/completed").asInt());
        assertEquals(0, answer.at("/stats/failed").asInt());
        assertTrue(error(stats, Map.of("id", "nope")).contains("Execution nope not found"));
    }

    @Test
    void iterationAndItsDetails() {
        assertEquals("admin", TestApp.data("query($id: String!) { getExecutionIteration(iterationId: $id) { executedBy { username } } }",
            Map.of("id", iterationId)).at("/getExecutionIteration/executedBy/username").asText());

        String details = "query($id: String!) { getExecutionIterationDetails(iterationId: $id) { iteration logs } }";
        JsonNode answer = TestApp.data(details, Map.of("id", iterationId)).get("getExecutionIterationDetails");
        // iteration is 1 for this first and only run of the execution.
        assertEquals(1, answer.get("iteration").asInt());
        assertTrue(answer.get("logs").toString().contains("Success 3, Error 0"), answer.toString());
        assertTrue(error(details, Map.of("id", "nope")).contains("Iteration nope is missing"));
    }

    @Test
    void nodeDetailsAndTableDataShowTheStoredFrames() {
        JsonNode node = Executions.details(iterationId, "append");
        assertEquals("COMPLETED", node.at("/executionNode/status").asText());
        JsonNode wraps = node.at("/data/list");
        // The append node carries three data wraps; the loop keeps the id of the wrap on port
        // RightDataFrame, which is later passed as nodeDataId.
        assertEquals(3, wraps.size());
        String rightId = null;
        for (JsonNode wrap : wraps) {
            if (wrap.get("portId").asText().equals("RightDataFrame")) rightId = wrap.at("/dataJson/id").asText();
        }
        // An unknown processId is refused with a message that names it.
        assertTrue(error(Executions.DETAILS, Map.of("id", iterationId, "node", "nope")).contains("Can't find the executionNode for processId nope"));

        // Tables come back as a header row followed by the data rows: the output holds a then 1, 2
        // and 3, while the right input holds only 3.
        assertEquals("[[\"a\"],[1],[2],[3]]", Executions.outputTable(iterationId, "append", "OutputDataFrame"));
        // dataDirection INPUT reads the frame on the node's input side, first page, up to ten
        // rows.
        assertEquals("[[\"a\"],[3]]", TestApp.data("query($id: String!, $data: String!) { getExecutionTableData(iterationId: $id, processId: \"append\","
            + " nodeDataId: $data, dataDirection: INPUT, filter: {page: 1, limit: 10}) }", Map.of("id", iterationId, "data", rightId))
            .get("getExecutionTableData").toString());
    }

    @Test
    void messagesOfTheExecution() {
        JsonNode messages = TestApp.data("query($id: String!) { getExecutionMessages(executionId: $id, dir: OLDER, timestamp: 0, limit: 10)"
            + " { type title message } }", Map.of("id", executionId)).get("getExecutionMessages");
        // The oldest message is the Execution entry that records who started the execution by
        // hand.
        assertEquals("Execution", messages.at("/0/type").asText());
        assertEquals("Manually started by admin", messages.at("/0/message").asText());
    }

    @Test
    void downloadLinkServesAFileOfTheExecutionFolderOnly() {
        String link = "query($id: String!, $path: String!) { getDownloadLink(executionId: $id, relativePath: $path) }";
        String mainLog = TestApp.data(link, Map.of("id", executionId, "path", "main.log")).get("getDownloadLink").asText();
        // The served main.log contains the execution id, which shows that the link points at that
        // execution's file.
        assertTrue(new String(TestApp.download(mainLog), StandardCharsets.UTF_8).contains(executionId));
        // A path that climbs out with .. is refused, and so is a name with no file behind it.
        assertTrue(error(link, Map.of("id", executionId, "path", "../x")).contains("is outside the working directory"));
        assertTrue(error(link, Map.of("id", executionId, "path", "none.txt")).contains("doesn't exists"));
    }

    @Test
    void markAsSeenClearsTheUnseenIterations() {
        String unreads = "query($id: Long!) { getExecutionsList(input: {workFlowId: $id, env: DEV, page: 1, limit: 1})"
            + " { list { unReads { unSeenIterations lastSeenIteration } } } }";
        // Before marking, the single iteration counts as unseen.
        assertEquals(1, TestApp.data(unreads, Map.of("id", workFlowId)).at("/getExecutionsList/list/0/unReads/unSeenIterations").asInt());
        // lastIterationSeen 1 covers the only iteration, so unSeenIterations falls to 0 and
        // lastSeenIteration becomes 1.
        TestApp.data("mutation($id: String!) { markAsSeen(executionId: $id, input: {lastIterationSeen: 1, lastMessageSeen: 0}) { t } }",
            Map.of("id", executionId));
        JsonNode seen = TestApp.data(unreads, Map.of("id", workFlowId)).at("/getExecutionsList/list/0/unReads");
        assertEquals(0, seen.get("unSeenIterations").asInt());
        assertEquals(1, seen.get("lastSeenIteration").asInt());
    }
}
