package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The execution subscriptions over the socket (log, execution, iterations, messages, states) and pushIterations. */
@ExtendWith(TestApp.Licensed.class)
class ExecutionSubscriptionsTest {

    /** Reads the subscription's messages until one contains text; answers it. */
    static JsonNode until(Workflows.Subscription subscription, String text) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            JsonNode message = subscription.next();
            if (message.toString().contains(text)) return message;
        }
        throw new AssertionError("No message with " + text);
    }

    @Test
    void executionLogAndMessagesListenersFollowTheExecution() throws Exception {
        long id = Executions.appender("Listeners");
        String execution = Executions.start(id);
        try (Workflows.Subscription executions = new Workflows.Subscription("subscription { executionListener(executionId: \"" + execution + "\") { id status } }");
             Workflows.Subscription logs = new Workflows.Subscription("subscription { logListener(executionId: \"" + execution + "\", limit: 5) { lines } }");
             Workflows.Subscription messages = new Workflows.Subscription("subscription { messagesListener(executionId: \"" + execution + "\", limit: 5) { title } }")) {
            assertEquals("LIVE", executions.next().at("/data/executionListener/status").asText());
            assertTrue(messages.next().toString().contains("Manager Started"));
            logs.next();
            Executions.finished(Executions.iterate(id, "DEV", Map.of()));
            until(logs, "Created a new iteration");
        }
        try (Workflows.Subscription unknown = new Workflows.Subscription("subscription { executionListener(executionId: \"nope\") { id } }")) {
            assertTrue(unknown.next().has("errors"));
        }
    }

    @Test
    void iterationsListenerSendsRunsAndPushedIterations() throws Exception {
        long id = Executions.appender("Push");
        String execution = Executions.start(id);
        String iterationId = Executions.iterate(id, "DEV", Map.of());
        Executions.finished(iterationId);
        try (Workflows.Subscription iterations = new Workflows.Subscription("subscription { iterationsListener(executionId: \"" + execution
            + "\", limit: 5) { id status } }")) {
            assertTrue(iterations.next().toString().contains(iterationId));
            TestApp.data("mutation($in: PushIterationsInput!) { pushIterations(input: $in) { t } }",
                Map.of("in", Map.of("executionId", execution, "env", "DEV", "iterationIds", new String[]{iterationId})));
            assertEquals(iterationId, until(iterations, iterationId).at("/data/iterationsListener/0/id").asText());
        }
    }

    @Test
    void statesListenerSendsTheStatesScriptsSet() throws Exception {
        long id = Executions.appender("States", Map.of(), Executions.source("left", "StateUtil.setString('greeting', 'hi'); " + Executions.table(1)),
            Executions.source("right", Executions.table(3)));
        String execution = Executions.start(id);
        try (Workflows.Subscription states = new Workflows.Subscription("subscription { statesListener(executionId: \"" + execution
            + "\") { key { name } valueJson } }")) {
            states.next();
            Executions.iterate(id, "DEV", Map.of());
            JsonNode state = until(states, "greeting").at("/data/statesListener/0");
            assertEquals("hi", state.get("valueJson").asText());
        }
    }
}
