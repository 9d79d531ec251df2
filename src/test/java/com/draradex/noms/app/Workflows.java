package com.draradex.noms.app;

import com.draradex.noms.app.auth.RequestUser;
import com.fasterxml.jackson.databind.JsonNode;
import play.libs.Json;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper beside TestWorkflows: saves an existing workflow as the builder does, waits, and listens to subscriptions. */
final class Workflows {

    private Workflows() {
    }

    static long create(String name) {
        return TestApp.data(StartTest.CREATE, Map.of("name", name)).at("/workFlowCreate/parent/id").asLong();
    }

    /** Saves the DEV workflow id with these labels, nodes, connections and global properties (TestWorkflows builds them). */
    static void update(long id, String name, Map<String, ?> configs, List<String> labels, List<?> nodes, List<?> connections, List<?> globals) {
        Map<String, Object> input = Map.of("name", name, "description", "d", "configs", configs, "ui", Map.of(), "propsRefs", List.of(),
            "revision", 1, "labels", labels, "input", Map.of("id", id, "env", "DEV", "nodesConnectionsProperties",
                Map.of("inputNodes", nodes, "inputConnections", connections, "inputGlobalProperties", globals)));
        TestApp.data("mutation($in: WorkFlowInput!) { workFlowUpdate(input: $in) { parent { id } } }", Map.of("in", input));
    }

    static void labels(long id, String... labels) {
        update(id, "Labelled", Map.of(), List.of(labels), List.of(), List.of(), List.of());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 10 s");
    }

    /** One subscription over the socket; each message it sends lands in a queue. */
    static final class Subscription implements AutoCloseable {
        private final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        private final WebSocket socket;

        Subscription(String query) throws Exception {
            this(query, RequestUser.DEFAULT_USERNAME);
        }

        Subscription(String query, String user) throws Exception {
            socket = TestApp.http.newWebSocketBuilder().header(RequestUser.HEADER, user)
                .buildAsync(URI.create(TestApp.url(AppRouter.SUBSCRIPTIONS_PATH).replace("http", "ws")), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            messages.add(Json.parse(text.toString()));
                            text.setLength(0);
                        }
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
            socket.sendText(Json.newObject().put("query", query).toString(), true);
        }

        JsonNode next() throws InterruptedException {
            JsonNode message = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no message in 20 s");
            return message;
        }

        @Override
        public void close() {
            socket.abort();
        }
    }
}
