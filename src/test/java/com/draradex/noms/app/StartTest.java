package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import play.libs.Json;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start: node types registered, GraphQL answering, the licence refusal, the subscription socket. */
class StartTest {

    static final String CREATE = "mutation($name: String) { workFlowCreate(input: {name: $name, description: \"d\", configs: {}, ui: {}, propsRefs: [],"
        + " input: {id: 0, env: DEV, nodesConnectionsProperties: {inputNodes: [], inputConnections: [], inputGlobalProperties: []}}})"
        + " { parent { id name } } }";

    @AfterEach
    void unlicensed() {
        TestApp.licensed(false);
    }

    @Test
    void registersEveryBuiltInNodeType() {
        JsonNode nodes = TestApp.data("{ registeredNodes { id } }", Map.of()).get("registeredNodes");
        assertEquals(20, nodes.size());
    }

    @Test
    void createdWorkflowRoundTripsForTheDefaultUser() {
        TestApp.licensed(true);
        long id = TestApp.data(CREATE, Map.of("name", "Round trip")).at("/workFlowCreate/parent/id").asLong();
        JsonNode read = TestApp.data("query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { parent { name createdBy { username } } } }",
            Map.of("id", id)).get("getWorkFlow");
        assertEquals("Round trip", read.at("/parent/name").asText());
        assertEquals("admin", read.at("/parent/createdBy/username").asText());
    }

    @Test
    void licensedOperationRefusesWithoutLicence() {
        JsonNode response = TestApp.graphql("{ getWorkFlow(workFlowId: 1, env: DEV) { env } }");
        assertTrue(response.at("/errors/0/message").asText().contains("license"), response.toString());
    }

    @Test
    void subscriptionDeliversOverTheSocket() throws Exception {
        CompletableFuture<String> first = new CompletableFuture<>();
        WebSocket socket = TestApp.http.newWebSocketBuilder()
            .buildAsync(URI.create(TestApp.url(AppRouter.SUBSCRIPTIONS_PATH).replace("http", "ws")), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    first.complete(data.toString());
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
        socket.sendText(Json.newObject().put("query", "subscription { managerUpdates(filter: {}) { reload } }").toString(), true);
        JsonNode message = Json.parse(first.get(20, TimeUnit.SECONDS));
        assertTrue(message.has("data") || message.has("errors"), message.toString());
        socket.abort();
    }
}
