/*
 * Opens GraphQL subscriptions on a started DEV execution and checks the events they push as the
 * execution works. Each TestWorkflows.Subscription is opened in try-with-resources, so it is
 * closed when its block ends. next takes the next event, and until waits for an event that
 * contains the given text. Actions that cause events, such as an iteration or pushIterations, run
 * only after the subscription is open.
 */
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

    @Test
    void executionLogAndMessagesListenersFollowTheExecution() throws Exception {
        long id = Executions.appender("Listeners");
        String execution = Executions.start(id);
        // The three listeners on one execution are open together, so each can observe the same
        // iteration below.
        try (TestWorkflows.Subscription executions = new TestWorkflows.Subscription("subscription { executionListener(executionId: \"" + execution + "\") { id status } }");
             TestWorkflows.Subscription logs = new TestWorkflows.Subscription("subscription { logListener(executionId: \"" + execution + "\", limit: 5) { lines } }");
             TestWorkflows.Subscription messages = new TestWorkflows.Subscription("subscription { messagesListener(executionId: \"" + execution + "\", limit: 5) { title } }")) {
            assertEquals("LIVE", executions.next().at("/data/executionListener/status").asText());
            assertTrue(messages.next().toString().contains("Manager Started"));
            // The first log event is taken and dropped, so until then waits for output that the
            // iteration produces.
            logs.next();
            Executions.finished(Executions.iterate(id, "DEV", Map.of()));
            logs.until("Created a new iteration");
        }
        try (TestWorkflows.Subscription unknown = new TestWorkflows.Subscription("subscription { executionListener(executionId: \"nope\") { id } }")) {
            // An unknown execution id yields an event that holds errors.
            assertTrue(unknown.next().has("errors"));
        }
    }

    @Test
    void iterationsListenerSendsRunsAndPushedIterations() throws Exception {
        long id = Executions.appender("Push");
        String execution = Executions.start(id);
        String iterationId = Executions.iterate(id, "DEV", Map.of());
        Executions.finished(iterationId);
        try (TestWorkflows.Subscription iterations = new TestWorkflows.Subscription("subscription { iterationsListener(executionId: \"" + execution
            + "\", limit: 5) { id status } }")) {
            // The iteration ran before subscribing, yet the first event already lists it.
            assertTrue(iterations.next().toString().contains(iterationId));
            // Pushing the same iteration id has the listener send it again, which until below
            // waits for.
            TestApp.data("mutation($in: PushIterationsInput!) { pushIterations(input: $in) { t } }",
                Map.of("in", Map.of("executionId", execution, "env", "DEV", "iterationIds", new String[]{iterationId})));
            assertEquals(iterationId, iterations.until(iterationId).at("/data/iterationsListener/0/id").asText());
        }
    }

    @Test
    void statesListenerSendsTheStatesScriptsSet() throws Exception {
        long id = Executions.appender("States", Map.of(), Executions.source("left", "StateUtil.setString('greeting', 'hi'); " + Executions.table(1)),
            Executions.source("right", Executions.table(3)));
        String execution = Executions.start(id);
        try (TestWorkflows.Subscription states = new TestWorkflows.Subscription("subscription { statesListener(executionId: \"" + execution
            + "\") { key { name } valueJson } }")) {
            // The first event arrives before any iteration and is skipped; the greeting state
            // appears only once the iteration runs the left script.
            states.next();
            Executions.iterate(id, "DEV", Map.of());
            JsonNode state = states.until("greeting").at("/data/statesListener/0");
            assertEquals("hi", state.get("valueJson").asText());
        }
    }
}
