/*
 * Exercises the code editor's GraphQL endpoints against one DEV execution that all tests in the
 * class share: it is started once before them and force-stopped after them. Each editor request is
 * built by input, which fixes the workflow id, the process node1 and two properties, so the
 * expected results (hello, world, GREETING, NAME) follow from that helper. execute sends the
 * script mutation and unwraps its executeScript field. The refusal test calls TestApp.graphql
 * directly, so it can read the errors array.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import play.libs.Json;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The script editor against a workflow's running DEV execution: run, complete, declare; the shipped globals and snippets. */
class CodeEditorTest {

    /**
     * Selects every result field the tests inspect: the value as JSON, the names the script read,
     * and on failure the message and the line it points to.
     */
    static final String EXECUTE = "mutation($in: CodeExecuteInput!) { executeScript(input: $in) { success asJson usedVariables errorMsg errorLine } }";
    static long id;

    @BeforeAll
    static void startDevExecution() {
        // Creating and starting the workflow here, rather than in each test, lets every test
        // evaluate against the same running execution.
        id = TestWorkflows.create("Editor");
        Executions.start(id);
    }

    @AfterAll
    static void stopDevExecution() {
        // The forced stop keeps the shared execution from outliving this class.
        TestApp.graphql("mutation($id: Long!) { workFlowExecutionStop(workFlowId: $id, env: DEV, force: true) { id } }", Map.of("id", id));
    }

    /** An editor input with the global property GREETING and the node property NAME. */
    static ObjectNode input(String type, String content) {
        // node1 is the process that the node property NAME belongs to in every request.
        ObjectNode in = Json.newObject().put("workFlowId", id).put("type", type).put("processId", "node1");
        // Null leaves content out altogether, which is how the autocomplete and definitions
        // queries call this helper.
        if (content != null) {
            in.put("content", content);
        }
        // GREETING has scope WORKFLOW and NAME has scope NODE; the tests expect GREETING to be
        // suggested as a Variable and NAME to be declared with var.
        in.putArray("inputGlobalProperties").add(Json.toJson(TestWorkflows.property("GREETING", "WORKFLOW", "hello")));
        in.putArray("inputNodeProperties").add(Json.toJson(TestWorkflows.property("NAME", "NODE", "world")));
        return in;
    }

    static JsonNode execute(ObjectNode in) {
        // Passes the node as the $in variable and returns only the executeScript object.
        return TestApp.data(EXECUTE, Map.of("in", in)).get("executeScript");
    }

    @Test
    void executeScriptComputesWithTheGivenProperties() {
        // Traced: GREETING is hello and NAME is world, so the script joins them with a space into
        // hello world, and usedVariables lists both names in that order.
        JsonNode result = execute(input("SCRIPT", "GREETING + ' ' + NAME"));
        assertEquals("hello world", result.get("asJson").asText(), result.toString());
        assertEquals(Json.parse("[\"GREETING\",\"NAME\"]"), result.get("usedVariables"));
        // The EXPRESSION type interpolates ${GREETING} inside plain text, so Hi ${GREETING}
        // becomes Hi hello.
        assertEquals("Hi hello", execute(input("EXPRESSION", "Hi ${GREETING}")).get("asJson").asText());
    }

    @Test
    void executeScriptReportsWhereItFailed() {
        // The undefined name sits on the second line, after the newline, so errorLine must be 2.
        JsonNode result = execute(input("SCRIPT", "1 +\n missingVar"));
        assertFalse(result.get("success").asBoolean());
        assertEquals(2, result.get("errorLine").asInt());
        assertTrue(result.get("errorMsg").asText().contains("'missingVar' is undefined"), result.toString());
    }

    @Test
    void executeScriptOfUnknownWorkflowIsRefused() {
        // Overrides workFlowId with an id expected not to exist, and reads the refusal from the
        // errors array that TestApp.graphql keeps.
        JsonNode response = TestApp.graphql(EXECUTE, Map.of("in", input("SCRIPT", "1").put("workFlowId", 987654)));
        assertTrue(response.at("/errors/0/message").asText().contains("doesn't exists"), response.toString());
    }

    @Test
    void autoCompleteOffersPropertiesVariablesAndFunctionGroups() {
        String query = "query($in: AutoCompleteInput!) { codeEditorAutoComplete(input: $in) { suggestions { label kind } groups { item { label } } } }";
        // Serialising the whole answer lets the checks match exact label and kind pairs as
        // substrings.
        String script = TestApp.data(query, Map.of("in", input("SCRIPT", null))).toString();
        assertTrue(script.contains("{\"label\":\"GREETING\",\"kind\":\"Variable\"}"), script);
        // WORKFLOW_NAME is not among input's properties, so this suggestion, of kind Property,
        // must come from the server itself.
        assertTrue(script.contains("{\"label\":\"WORKFLOW_NAME\",\"kind\":\"Property\"}"), script);
        // Function groups are checked on an EXPRESSION input, where Math must appear as a group
        // item.
        assertTrue(TestApp.data(query, Map.of("in", input("EXPRESSION", null))).toString().contains("{\"item\":{\"label\":\"Math\"}}"));
    }

    @Test
    void definitionsDeclareEachSuggestion() {
        JsonNode definitions = TestApp.data("query($in: AutoCompleteInput!) { codeEditorDefinitions(input: $in) }",
            Map.of("in", input("SCRIPT", null))).get("codeEditorDefinitions");
        // Names offered by the server, such as WORKFLOW_NAME, are declared const, while input
        // properties such as NAME are declared var.
        assertTrue(definitions.toString().contains("const WORKFLOW_NAME: String;"), definitions.toString());
        assertTrue(definitions.toString().contains("var NAME: String;"), definitions.toString());
    }

    @Test
    void globalsAreTheShippedDeclarations() {
        // The query takes no input, so these declarations cannot depend on any workflow.
        String globals = TestApp.data("{ codeEditorGlobals }", Map.of()).toString();
        assertTrue(globals.contains("declare const Context: CodeContext;"), globals);
        assertTrue(globals.contains("declare class StateUtil"), globals);
    }

    @Test
    void snippetsAreTypedByTheirFolder() {
        JsonNode snippets = TestApp.data("{ codeEditorSnippets { name title type } }", Map.of()).get("codeEditorSnippets");
        // Each checked snippet must come back with its own type, GLOBAL for one and NODE for the
        // other.
        assertTrue(snippets.toString().contains("{\"name\":\"state-counter\",\"title\":\"Count runs in a state\",\"type\":\"GLOBAL\""), snippets.toString());
        assertTrue(snippets.toString().contains("\"name\":\"execution-info\",\"title\":\"Describe the execution\",\"type\":\"NODE\""));
    }
}
