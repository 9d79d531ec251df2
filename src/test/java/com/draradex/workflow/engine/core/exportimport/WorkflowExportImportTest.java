/*
 * Checks that a workflow survives export to a zip and import back, duplication, and an export that
 * carries its run history. fileWorkflow builds a two-node graph around an uploaded file, graph
 * reads that graph back in full, and runOutput runs a workflow once and reduces its result to one
 * "name:content" string, so an original and its copy can be compared. Export answers with a
 * download link; each test downloads the archive bytes and uploads them again to obtain the
 * stored-file id that the import mutation takes.
 */
package com.draradex.workflow.engine.core.exportimport;

import com.draradex.noms.app.Executions;
import com.draradex.noms.app.TestApp;
import com.draradex.noms.app.TestWorkflows;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** workFlowExport / workFlowImport / workFlowDuplicate through GraphQL, /download and /upload. */
@ExtendWith(TestApp.Licensed.class)
class WorkflowExportImportTest {

    /**
     * Asks for node positions, ports and connection uuids as well as properties, so comparing two
     * graphs covers everything an export could lose.
     */
    static final String GRAPH = "query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { parent { name } workFlow {"
        + " properties { id value dataType domain } nodes { instanceId nodeTypeId alias ui { x y enabled valid } properties { id value } dataJson }"
        + " connections { uuid sourceId sourcePort destinationId destinationPort } } } }";
    static final String EXPORT = "mutation($in: WorkFlowExportInput!) { workFlowExport(input: $in) }";
    static final String IMPORT = "mutation($in: WorkFlowImportInput!) { workFlowImport(input: $in) }";

    /** An uploaded file read by a File Uploader node, renamed by a File Renamer; one global property. */
    static long fileWorkflow(String name) {
        // upload returns the id of the stored file, which the uploader node then references in its
        // data.
        long file = TestWorkflows.upload("asset.txt", "hello asset".getBytes(StandardCharsets.UTF_8));
        // The renamer is set to the name "renamed" with extension "csv", so its output file is
        // expected as "renamed.csv".
        return TestWorkflows.create(name,
            List.of(TestWorkflows.node("up", "FileUploader", Map.of("uploadedFile", Map.of("id", file)), List.of()),
                TestWorkflows.node("ren", "FileRenamer", Map.of("newName", "renamed", "changeExtension", true, "newFileExtension", "csv"),
                    List.of(TestWorkflows.property("NOTE", "NODE", "n")))),
            List.of(TestWorkflows.connection("c1", "FileUploader", "up", "OutputFile", "ren", "InputFile", TestWorkflows.NODE_FILE)),
            List.of(TestWorkflows.property("GREETING", "WORKFLOW", "hello")));
    }

    static JsonNode graph(long id) {
        return TestApp.data(GRAPH, Map.of("id", id)).get("getWorkFlow");
    }

    static long uploadedFileId(JsonNode graph) {
        // Reads the file id from the first node, which relies on "up" being listed first as it is
        // in fileWorkflow.
        return graph.at("/workFlow/nodes/0/dataJson/uploadedFile/id").asLong();
    }

    /** Runs the workflow once in DEV; answers the renamer's output file as "name:content", read through its download link. */
    static String runOutput(long id) throws InterruptedException {
        // Starts the DEV execution, runs one iteration with no inputs and waits until it has
        // finished; the finish results are only read after that.
        Executions.start(id);
        String iterationId = Executions.iterate(id, "DEV", Map.of());
        Executions.finished(iterationId);
        // Download settings are limited to the "ren" node, and only the first file returned is
        // used.
        JsonNode file = TestApp.data("query($id: String!) { getFinishResults(iterationId: $id, settings: {downloadSettings: {checked: true, nodes: [\"ren\"]}})"
            + " { status downloadFiles { computedName link } } }", Map.of("id", iterationId)).at("/getFinishResults/downloadFiles/0");
        return file.get("computedName").asText() + ":" + Executions.content(file);
    }

    @Test
    void exportedArchiveImportsAsTheSameWorkflowWithItsFileAndRunsTheSame() throws InterruptedException {
        long id = fileWorkflow("Export round trip");
        String link = TestApp.data(EXPORT, Map.of("in", Map.of("workFlowId", id, "env", "DEV"))).get("workFlowExport").asText();
        long archive = TestWorkflows.upload("export.zip", TestApp.download(link));
        // The uid is built from the source id, for example "rt42" for id 42, so imports in
        // different tests do not share one.
        long imported = TestApp.data(IMPORT, Map.of("in", Map.of("uid", "rt" + id, "archiveStoredFile", archive))).get("workFlowImport").asLong();

        JsonNode original = graph(id);
        JsonNode copy = graph(imported);
        assertEquals("Export round trip (Imported)", copy.at("/parent/name").asText());
        // The node's file came in as a new stored file of its own.
        assertNotEquals(uploadedFileId(original), uploadedFileId(copy));
        ((ObjectNode) original.at("/workFlow/nodes/0/dataJson")).remove("uploadedFile");
        ((ObjectNode) copy.at("/workFlow/nodes/0/dataJson")).remove("uploadedFile");
        assertEquals(original.get("workFlow"), copy.get("workFlow"));

        String output = runOutput(id);
        // The uploaded text "hello asset" comes out under the renamed name.
        assertEquals("renamed.csv:hello asset", output);
        // The imported workflow must give the same string, which shows its new stored file holds
        // the same bytes.
        assertEquals(output, runOutput(imported));
    }

    @Test
    void duplicateCopiesTheWorkflowUnderACopyName() {
        long id = fileWorkflow("Duplicate me");
        long copy = TestApp.data("mutation($in: WorkFlowDuplicateInput!) { workFlowDuplicate(input: $in) }",
            Map.of("in", Map.of("workFlowId", id, "env", "DEV"))).get("workFlowDuplicate").asLong();
        JsonNode duplicate = graph(copy);
        assertNotEquals(id, copy);
        // A duplicate is named after the source with " (Copy 1)" added.
        assertEquals("Duplicate me (Copy 1)", duplicate.at("/parent/name").asText());
        // A duplicate keeps pointing at the same stored file.
        assertEquals(graph(id).get("workFlow"), duplicate.get("workFlow"));
    }

    @Test
    void importWithHistoryBringsTheIterationsAndRefusesAnArchiveWithout() throws InterruptedException {
        long id = fileWorkflow("History export");
        // The workflow is run once first, so there is an iteration that a history export can
        // carry.
        String output = runOutput(id);
        // The first export asks for no history, so importing it with includeHistory set must be
        // refused.
        String bare = TestApp.data(EXPORT, Map.of("in", Map.of("workFlowId", id, "env", "DEV"))).get("workFlowExport").asText();
        JsonNode refused = TestApp.graphql(IMPORT, Map.of("in", Map.of("uid", "nh" + id, "includeHistory", true,
            "archiveStoredFile", TestWorkflows.upload("bare.zip", TestApp.download(bare)))));
        assertTrue(refused.at("/errors/0/message").asText().contains("Cannot import history"), refused.toString());

        // Asks for up to 5 iterations, though the workflow has been run only once.
        String withHistory = TestApp.data(EXPORT, Map.of("in", Map.of("workFlowId", id, "env", "DEV", "includeHistory", true, "iterationsCount", 5)))
            .get("workFlowExport").asText();
        long imported = TestApp.data(IMPORT, Map.of("in", Map.of("uid", "h" + id, "includeHistory", true, "iterationsCount", 5,
            "archiveStoredFile", TestWorkflows.upload("history.zip", TestApp.download(withHistory))))).get("workFlowImport").asLong();
        // The imported workflow's execution id is needed to list the iterations that came in with
        // it.
        String executionId = TestApp.data("query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { execution { id } } }", Map.of("id", imported))
            .at("/getWorkFlow/execution/id").asText();
        JsonNode iterations = TestApp.data("query($e: String) { getExecutionIterations(input: {executionId: $e, page: 1, limit: 10}) { list { id } } }",
            Map.of("e", executionId)).at("/getExecutionIterations/list");
        // Exactly one iteration, matching the single run before the export.
        assertEquals(1, iterations.size());
        JsonNode results = TestApp.data("query($id: String!) { getExecutionIteration(iterationId: $id) { nodes { processId status } }"
                + " getFinishResults(iterationId: $id, settings: {downloadSettings: {checked: true, nodes: [\"ren\"]}}) { downloadFiles { computedName link } } }",
            Map.of("id", iterations.at("/0/id").asText()));
        // The imported iteration keeps a status for both nodes, "up" and "ren".
        assertEquals(2, results.at("/getExecutionIteration/nodes").size());
        JsonNode file = results.at("/getFinishResults/downloadFiles/0");
        // The renamer's file from the imported iteration must match what the original run
        // produced.
        assertEquals(output, file.get("computedName").asText() + ":" + Executions.content(file));
    }
}
