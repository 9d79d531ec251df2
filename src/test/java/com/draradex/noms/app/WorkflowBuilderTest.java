/*
 * Exercises the workflow builder through GraphQL: each test creates a workflow with TestWorkflows,
 * changes it through a mutation, a query or a subscription, then reads it back and checks JSON
 * pointers into the answer. READ and SESSION are the two shared queries, and read() and list()
 * wrap the builder read and the manager list. TestApp.data is used where success is expected and
 * TestApp.graphql where an error is expected, because only the latter's answer is inspected for
 * the errors array. Names that a later search must match carry a random tag from unique(), so the
 * search picks out this test's workflows.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import models.users.User;
import play.libs.Json;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The builder jobs: workflow update, delete, sessions, the manager list, labels. */
@ExtendWith(TestApp.Licensed.class)
class WorkflowBuilderTest {

    /**
     * One request for the DEV env returns the parent record (name, creator, labels, current lock
     * holder) and the graph itself (nodes with their data and properties, connections, workflow
     * properties, log level), so read() can serve every builder assertion below.
     */
    static final String READ = "query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { parent { name createdBy { username } labels { label { name } }"
        + " lockedBy { user { username } } } workFlow { nodes { instanceId dataJson properties { id value } } connections { sourceId destinationId }"
        + " properties { id value } configs { logLevel { value } } } } }";
    /**
     * Asking for the session also opens it for the requesting user, which is why calling this
     * twice gives a different readOnly value in the session test.
     */
    static final String SESSION = "query($id: Long!) { getSession(workFlowId: $id, env: DEV) { readOnly sessionData } }";

    static JsonNode read(long id) {
        return TestApp.data(READ, Map.of("id", id)).get("getWorkFlow");
    }

    /**
     * Takes the first eight characters of a random UUID string; the first dash sits at index 8, so
     * the tag is eight hex digits with no dash.
     */
    static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void updateStoresNodesConnectionsPropertiesAndLabels() {
        // The arguments are name, configs, labels, nodes, connections and workflow properties; the
        // second connection deliberately points at "missing", a node that is not in the node list.
        long id = TestWorkflows.create("Nodes");
        TestWorkflows.update(id, "Nodes v2", Map.of("logLevel", "DEBUG"), List.of("nightly", "weekly"),
            List.of(TestWorkflows.node("read", "ServerFileRead", Map.of("filePath", "/tmp/in.csv"), List.of(TestWorkflows.property("FOLDER", "NODE", "/tmp"))),
                TestWorkflows.node("rename", "FileRenamer", Map.of(), List.of())),
            List.of(connection("read", "rename"), connection("read", "missing")),
            List.of(TestWorkflows.property("GREETING", "WORKFLOW", "hello")));

        JsonNode workFlow = read(id);
        assertEquals("Nodes v2", workFlow.at("/parent/name").asText());
        // The creator is admin because requests that name no user run as admin, as the "locked by:
        // admin" messages further down also show.
        assertEquals("admin", workFlow.at("/parent/createdBy/username").asText());
        assertEquals(2, workFlow.at("/parent/labels").size());
        assertTrue(workFlow.at("/parent/labels").toString().contains("nightly"));
        assertEquals("DEBUG", workFlow.at("/workFlow/configs/logLevel/value").asText());
        // nodes/0 is the "read" node, so this relies on the stored nodes keeping the order in
        // which the update listed them.
        assertEquals("/tmp/in.csv", workFlow.at("/workFlow/nodes/0/dataJson/filePath").asText());
        assertEquals("/tmp", workFlow.at("/workFlow/nodes/0/properties/0/value").asText());
        assertEquals("hello", workFlow.at("/workFlow/properties/0/value").asText());
        // The connection to a node that is not in the workflow is dropped, the other one kept.
        assertEquals(1, workFlow.at("/workFlow/connections").size());
        // Of the two connections sent, only read → rename survives, so its destination is
        // "rename".
        assertEquals("rename", workFlow.at("/workFlow/connections/0/destinationId").asText());

        // A second update replaces the labels.
        TestWorkflows.update(id, "Nodes v2", Map.of(), List.of("weekly"), List.of(), List.of(), List.of());
        JsonNode labels = read(id).at("/parent/labels");
        assertEquals(1, labels.size());
        assertEquals("weekly", labels.at("/0/label/name").asText());
    }

    /**
     * Builds a file connection from the OutputFile port of one node to the InputFile port of
     * another, with a uuid made of both ids, for example "read-rename".
     */
    static Map<String, Object> connection(String from, String to) {
        return TestWorkflows.connection(from + "-" + to, "ServerFileRead", from, "OutputFile", to, "InputFile", TestWorkflows.NODE_FILE);
    }

    @Test
    void unknownWorkflowIsReported() {
        // 987654 is used as an id that no created workflow has.
        JsonNode response = TestApp.graphql("{ getWorkFlow(workFlowId: 987654, env: DEV) { env } }");
        assertTrue(response.at("/errors/0/message").asText().contains("Can't find workflow"), response.toString());
    }

    @Test
    void deletedWorkflowIsGoneFromBuilderAndList() {
        String name = "Delete " + unique();
        long id = TestWorkflows.create(name);
        TestApp.data("mutation($id: Long!) { workFlowDelete(workFlowId: $id) { t } }", Map.of("id", id));
        // graphql, not data, because after the delete the read must come back with an error
        // message rather than data.
        JsonNode response = TestApp.graphql(READ, Map.of("id", id));
        assertTrue(response.at("/errors/0/message").asText().contains("already removed"), response.toString());
        // The name includes a unique tag, so a total of 0 shows that the deleted workflow no
        // longer shows up in the manager list at all.
        assertEquals(0, list(Json.newObject().put("search", name)).get("total").asInt());
    }

    @Test
    void sessionDataIsKeptAndASecondOpenIsReadOnly() {
        long id = TestWorkflows.create("Session");
        // Stores the UI data object {panel: "left"} for the DEV session of this workflow.
        TestApp.data("mutation($id: Long!) { updateSessionData(workFlowId: $id, env: DEV, uiData: {panel: \"left\"}) { t } }", Map.of("id", id));
        // The first getSession call opens the session for admin, so it is not read-only and
        // returns the stored panel value.
        JsonNode first = TestApp.data(SESSION, Map.of("id", id)).get("getSession");
        assertEquals("left", first.at("/sessionData/panel").asText());
        assertFalse(first.get("readOnly").asBoolean());
        // A second open by the same user while the first is still held comes back read-only.
        assertTrue(TestApp.data(SESSION, Map.of("id", id)).at("/getSession/readOnly").asBoolean());
        // The open session locks the workflow against deletion.
        JsonNode delete = TestApp.graphql("mutation($id: Long!) { workFlowDelete(workFlowId: $id) { t } }", Map.of("id", id));
        assertTrue(delete.at("/errors/0/message").asText().contains("locked by: admin"), delete.toString());
    }

    @Test
    void sessionDataOfUnknownWorkflowIsRefused() {
        // Even an empty uiData object is refused when the workflow id does not exist, and the
        // message names the id.
        JsonNode response = TestApp.graphql("mutation { updateSessionData(workFlowId: 987654, env: DEV, uiData: {}) { t } }");
        assertTrue(response.at("/errors/0/message").asText().contains("Can't find workflow 987654"), response.toString());
    }

    @Test
    void openSessionHoldsTheWorkflowWhileTheSocketIsOpen() throws Exception {
        long id = TestWorkflows.create("Open session");
        // The subscription is opened as admin and closed by try-with-resources; closing it is what
        // should release the lock checked after the block.
        try (TestWorkflows.Subscription ignored = new TestWorkflows.Subscription("subscription { openSession(workFlowId: " + id + ") { workFlowId } }")) {
            // Polls until the lock holder read back is admin, giving up after the limit of 10.
            TestWorkflows.await(() -> "admin".equals(read(id).at("/parent/lockedBy/user/username").asText()), 10);
        }
        // Once the socket is closed, lockedBy must go back to null.
        TestWorkflows.await(() -> read(id).at("/parent/lockedBy").isNull(), 10);
    }

    @Test
    void openSessionIsRefusedWhileAnotherUserHoldsIt() throws Exception {
        // The second user is created only when absent, so running the test again does not try to
        // save it twice.
        if (User.getuserbyusername("bob") == null) {
            new User("bob", "Bob").save();
        }
        long id = TestWorkflows.create("Held");
        // admin opens the session through the query first, so the workflow is held before the
        // other user subscribes.
        TestApp.data(SESSION, Map.of("id", id));
        try (TestWorkflows.Subscription bob = new TestWorkflows.Subscription("subscription { openSession(workFlowId: " + id + ") { workFlowId } }", "bob")) {
            // The first message on that user's subscription is an error naming admin as the
            // current holder.
            String message = bob.next().at("/errors/0/message").asText();
            assertTrue(message.contains("already opened by a different user: admin"), message);
        }
    }

    static JsonNode list(ObjectNode filter) {
        return TestApp.data("query($f: WorkFlowManagerFilter!) { workFlowsList(input: $f) { total list { parent { name } } } }",
            Map.of("f", filter)).get("workFlowsList");
    }

    @Test
    void managerListSearchesSortsAndPages() {
        String tag = unique();
        TestWorkflows.create("A " + tag);
        TestWorkflows.create("B " + tag);
        // Both "A tag" and "B tag" match; sorted by name descending the order is B, A, so page 2
        // with a limit of 1 holds only "A tag", while total still counts both matches.
        JsonNode page = list(Json.newObject().put("search", tag).put("sortBy", "NAME").put("order", "DESC").put("page", 2).put("limit", 1));
        assertEquals(2, page.get("total").asInt());
        assertEquals("A " + tag, page.at("/list/0/parent/name").asText());
    }

    @Test
    void managerUpdatesSendsTheListThenNewWorkflows() throws Exception {
        String name = "Pushed " + unique();
        try (TestWorkflows.Subscription subscription = new TestWorkflows.Subscription(
            "subscription { managerUpdates(filter: {search: \"" + name + "\"}) { reload list { parent { name } } } }")) {
            // The first message carries the current list for the search, which is empty since no
            // workflow with that name exists yet.
            assertEquals(0, subscription.next().at("/data/managerUpdates/list").size());
            TestWorkflows.create(name);
            // until(name) waits for a message mentioning the new workflow, and that message must
            // ask the client to reload.
            assertTrue(subscription.until(name).at("/data/managerUpdates/reload").asBoolean());
        }
    }

    @Test
    void labelsFilterFindsAndPagesLabels() {
        String tag = unique();
        // Gives a new workflow the two labels "<tag>-a" and "<tag>-b".
        TestWorkflows.update(TestWorkflows.create("Labelled"), "Labelled", Map.of(), List.of(tag + "-a", tag + "-b"), List.of(), List.of(), List.of());
        String query = "query($f: LabelsFilter!) { labelsFilter(filter: $f) { name } }";
        // The filter is sent in upper case, so finding both labels shows the match ignores case.
        assertEquals(2, TestApp.data(query, Map.of("f", Map.of("filter", tag.toUpperCase()))).get("labelsFilter").size());
        // Page 2 with a limit of 1 must hold "<tag>-b", which relies on "<tag>-a" being listed
        // first.
        JsonNode second = TestApp.data(query, Map.of("f", Map.of("filter", tag, "page", 2, "pageLimit", 1))).get("labelsFilter");
        assertEquals(tag + "-b", second.at("/0/name").asText());
    }
}
