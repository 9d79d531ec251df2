/*
 * Each test builds a workflow of an InputForm node named form and a FileUploader node named up
 * through formWorkflow, then drives it only through GraphQL: FORM for the form's view, DEFAULTS
 * for saved user defaults, and FINISH for post-run results. The tests read the form and its global
 * property in DEV, save, override and clear defaults, and finally deploy, publish and run the
 * workflow from its form trigger in PROD.
 */
package com.draradex.workflow.graphql.resolvers.queries.inputform;

import com.draradex.noms.app.Executions;
import com.draradex.noms.app.TestApp;
import com.draradex.noms.app.TestWorkflows;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The input form queries and mutations, and a run started from the form through the InputForm trigger, carrying the form's values. */
@ExtendWith(TestApp.Licensed.class)
class InputFormTest {

    /**
     * env is a variable, so the same query serves the DEV reads and the PROD reads before and
     * after publishing.
     */
    static final String FORM = "query($id: Long!, $env: WorkFlowEnvironment!) { getInputForm(workFlowId: $id, env: $env) { title description enabled"
        + " nodeProperties { id value } viewSettings { openAtRuntime downloadSettings { enabled nodes } } } }";
    static final String DEFAULTS = "query($id: Long!) { getUserDefaults(workFlowId: $id, env: DEV) { id values settings { openAtRuntime downloadSettings { nodes } } } }";
    /**
     * settings is optional; the run test sends download and launch choices through it, and
     * compressed to get an archive link.
     */
    static final String FINISH = "query($id: String!, $s: InputFormSettingsInput) { getFinishResults(iterationId: $id, settings: $s) { status running hasActions"
        + " downloadArchiveLink downloadFiles { computedName link } launchUrls nodeStates { nodeId } } }";

    /**
     * The form offers downloads from node up and carries one NODE property NAME valued x; revision
     * is 0 on create and 5 when the defaults test updates, so the update counts as a newer form.
     */
    static List<Map<String, Object>> formNodes(long file, int revision) {
        Map<String, Object> form = TestWorkflows.node("form", "InputForm",
            Map.of("inputForm", Map.of("viewSettings", Map.of("downloadSettings", Map.of("enabled", true, "nodes", List.of("up"))))),
            List.of(TestWorkflows.property("NAME", "NODE", "x")));
        form.put("revision", revision);
        return List.of(form, TestWorkflows.node("up", "FileUploader", Map.of("uploadedFile", Map.of("id", file)), List.of()));
    }

    /** A workflow of an input form and a File Uploader node (its file holds "form file"), one global property. */
    static long formWorkflow(String name) {
        long file = TestWorkflows.upload("report.txt", "form file".getBytes(StandardCharsets.UTF_8));
        // GREETING at WORKFLOW scope is the workflow's one global property, read back by
        // getGlobalProperties in the first test.
        return TestWorkflows.create(name, formNodes(file, 0), List.of(), List.of(TestWorkflows.property("GREETING", "WORKFLOW", "hello")));
    }

    @Test
    void formShowsTheWorkflowAndItsNodeAndGlobalProperties() {
        long id = formWorkflow("Form view");
        JsonNode form = TestApp.data(FORM, Map.of("id", id, "env", "DEV")).get("getInputForm");
        assertEquals("Form view", form.get("title").asText());
        assertEquals("d", form.get("description").asText());
        assertTrue(form.get("enabled").asBoolean());
        assertEquals("x", form.at("/nodeProperties/0/value").asText());
        assertEquals("up", form.at("/viewSettings/downloadSettings/nodes/0").asText());
        JsonNode globals = TestApp.data("query($id: Long!) { getGlobalProperties(workFlowId: $id, env: DEV) { id value } }", Map.of("id", id))
            .get("getGlobalProperties");
        assertEquals("GREETING", globals.at("/0/id").asText());
        assertEquals("hello", globals.at("/0/value").asText());

        long noForm = TestWorkflows.create("Without form", List.of(), List.of(), List.of());
        // A workflow with no nodes has no form, so getInputForm answers null.
        assertTrue(TestApp.data(FORM, Map.of("id", noForm, "env", "DEV")).get("getInputForm").isNull());
    }

    @Test
    void savedDefaultsAreReadBackFollowANewerFormAndClear() {
        long id = formWorkflow("Form defaults");
        JsonNode saved = TestApp.data("mutation($in: InputFormInputs!) { inputFormSaveDefaults(input: $in) { id } }", Map.of("in", Map.of(
            "workFlowId", id, "env", "DEV", "values", List.of(TestWorkflows.property("NAME", "NODE", "Bob")),
            "settings", Map.of("openAtRuntime", false)))).get("inputFormSaveDefaults");
        JsonNode defaults = TestApp.data(DEFAULTS, Map.of("id", id)).get("getUserDefaults");
        // The saved record's id comes back through a lookup by workflow id alone, and the clear
        // mutation later takes that same id.
        assertEquals(saved.get("id"), defaults.get("id"));
        // values is keyed by property id, so NAME leads to its value Bob.
        assertEquals("Bob", defaults.at("/values/NAME/value").asText());
        assertFalse(defaults.at("/settings/openAtRuntime").asBoolean());

        // A newer revision of the form node brings the form's own settings back.
        long file = TestApp.data("query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { workFlow { nodes { dataJson } } } }", Map.of("id", id))
            .at("/getWorkFlow/workFlow/nodes/1/dataJson/uploadedFile/id").asLong();
        // The upload id read from node 1 (up, in formNodes' order) is reused so the rewritten
        // nodes still point at the same file; only the form's revision moves from 0 to 5.
        TestWorkflows.update(id, "Form defaults", Map.of(), List.of(), formNodes(file, 5), List.of(), List.of());
        defaults = TestApp.data(DEFAULTS, Map.of("id", id)).get("getUserDefaults");
        assertTrue(defaults.at("/settings/openAtRuntime").asBoolean());
        assertEquals("up", defaults.at("/settings/downloadSettings/nodes/0").asText());

        TestApp.data("mutation($d: String!) { inputFormClearDefaults(defaultId: $d) { t } }", Map.of("d", saved.get("id").asText()));
        // Once cleared, the workflow has no defaults left and getUserDefaults gives null.
        assertTrue(TestApp.data(DEFAULTS, Map.of("id", id)).get("getUserDefaults").isNull());
    }

    @Test
    void deployedFormRunsThroughItsTriggerAndHandsOutItsFiles() throws IOException, InterruptedException {
        long id = formWorkflow("Form run");
        Executions.deploy(id);
        JsonNode unpublished = TestApp.graphql(FORM, Map.of("id", id, "env", "PROD"));
        // TestApp.graphql hands back the whole response, so the errors array of the refused PROD
        // read can be checked before publishReport runs.
        assertTrue(unpublished.at("/errors/0/message").asText().contains("not published"), unpublished.toString());
        TestApp.data("mutation($id: Long!) { publishReport(workFlowId: $id) { t } }", Map.of("id", id));
        assertEquals("Form run", TestApp.data(FORM, Map.of("id", id, "env", "PROD")).at("/getInputForm/title").asText());

        TestApp.data("mutation($in: TriggerStartStopInput!) { triggerStart(input: $in) { t } }",
            Map.of("in", Map.of("input", Map.of("id", id, "env", "PROD"), "triggers", List.of("form"))));
        String iterationId = Executions.iterate(id, "PROD", Map.of("fromInputForm", true,
            "iterationProperties", List.of(TestWorkflows.property("NAME", "NODE", "Bob"))));
        Executions.finished(iterationId);
        // The form value Bob reaches node up as its NAME property during the run, although the
        // form node's own NAME property holds x.
        assertEquals("Bob", Executions.properties(iterationId, "up").get("NAME").asText());

        // With download and launch both checked for up, the answer has actions, one node state,
        // report.txt with its uploaded text, and a launch URL serving the same bytes.
        JsonNode files = TestApp.data(FINISH, Map.of("id", iterationId, "s", Map.of(
            "downloadSettings", Map.of("checked", true, "nodes", List.of("up")),
            "launchSettings", Map.of("checked", true, "nodes", List.of("up"), "launchType", "BROWSER")))).get("getFinishResults");
        assertEquals("COMPLETED", files.get("status").asText());
        assertFalse(files.get("running").asBoolean());
        assertTrue(files.get("hasActions").asBoolean());
        assertEquals("up", files.at("/nodeStates/0/nodeId").asText());
        assertEquals("report.txt", files.at("/downloadFiles/0/computedName").asText());
        assertEquals("form file", Executions.content(files.at("/downloadFiles/0")));
        assertEquals("form file", new String(TestApp.download(files.at("/launchUrls/0").asText()), StandardCharsets.UTF_8));

        // compressed asks for one archive link; its first zip entry is report.txt holding form
        // file.
        String archive = TestApp.data(FINISH, Map.of("id", iterationId, "s", Map.of(
            "downloadSettings", Map.of("checked", true, "nodes", List.of("up"), "compressed", true))))
            .at("/getFinishResults/downloadArchiveLink").asText();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(TestApp.download(archive)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("report.txt", entry.getName());
            assertEquals("form file", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
