package com.draradex.noms.app;

import com.draradex.workflow.builtin.triggers.infor.ims.stub.IONApiStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import play.libs.Json;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each trigger started by triggerStart starts iterations from an outside event; triggersInit, triggerStop, trigger messages and logs. */
@ExtendWith(TestApp.Licensed.class)
class TriggersTest {

    static final String EXECUTION = "query($id: Long!) { getWorkFlow(workFlowId: $id, env: DEV) { execution { triggers { id status } } } }";
    static final String ITERATIONS = "query($id: String!) { getExecutionIterations(input: {executionId: $id, page: 1, limit: 10}) { total list { id } } }";

    /** A started trigger node "t" in the DEV workflow id, whose execution is execution. */
    record Run(long id, String execution, Map<String, Object> trigger) {
        String path(String rest) {
            return "/trigger/" + id + "/DEV/t" + rest;
        }
    }

    /** Creates a DEV workflow of the trigger "t" of this type and data, starts its execution and the trigger. */
    static Run started(String name, String type, Map<String, ?> data, Map<String, ?> execution) {
        Map<String, Object> trigger = TestWorkflows.node("t", type, data, List.of());
        trigger.put("execution", execution);
        long id = TestWorkflows.create(name, List.of(trigger), List.of(), List.of());
        Run run = new Run(id, Executions.start(id), trigger);
        triggers("triggerStart", id, List.of(trigger));
        return run;
    }

    /** triggerStart / triggerStop of "t", or triggersInit, sending the builder's nodes as the UI does. */
    static void triggers(String mutation, long id, List<?> nodes) {
        Map<String, Object> input = Map.of("id", id, "env", "DEV", "nodesConnectionsProperties",
            Map.of("inputNodes", nodes, "inputConnections", List.of(), "inputGlobalProperties", List.of()));
        String type = mutation.equals("triggersInit") ? "TriggersInitInput" : "TriggerStartStopInput";
        TestApp.data("mutation($in: " + type + "!) { " + mutation + "(input: $in) { t } }",
            Map.of("in", mutation.equals("triggersInit") ? Map.of("input", input) : Map.of("input", input, "triggers", List.of("t"))));
    }

    /** The one iteration id a trigger call answered. */
    static String started(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        JsonNode ids = Json.parse(response.body());
        assertEquals(1, ids.size());
        return ids.get(0).asText();
    }

    /** Waits (up to 30 s: the first trigger scan runs 5 s after the start) for count iterations; answers the newest, once ended. */
    static String awaitIterations(String executionId, int count) throws InterruptedException {
        TestWorkflows.await(() -> TestApp.data(ITERATIONS, Map.of("id", executionId)).at("/getExecutionIterations/total").asInt() >= count, 30);
        String newest = TestApp.data(ITERATIONS, Map.of("id", executionId)).at("/getExecutionIterations/list/0/id").asText();
        Executions.finished(newest);
        return newest;
    }

    @Test
    void httpTriggerStartsAnIterationPerGetAndPostAndLogsIt() throws Exception {
        Run run = started("Http trigger", "HttpTrigger", Map.of(), Map.of());
        String get = started(TestApp.get(run.path("?x=1")));
        String post = started(TestApp.post(run.path(""), "application/json", HttpRequest.BodyPublishers.ofString("{\"a\":5}")));
        assertEquals(Map.of("t", "COMPLETED"), Executions.statuses(Executions.finished(get)));
        assertEquals("1", Executions.properties(get, "t").get("x").asText());
        assertEquals("GET", Executions.properties(get, "t").get("REQUEST_METHOD").asText());
        assertEquals("{\"a\":5}", Executions.properties(post, "t").get("REQUEST_BODY_RAW").toString());
        Run checked = started("Http trigger for users", "HttpTrigger", Map.of("checkLoggedIn", true), Map.of());
        started(TestApp.get(checked.path("")));
        assertEquals("Only a logged-in user can fire this trigger.", TestApp.getAs("nobody", checked.path("")).body());

        String trigger = TestApp.data(EXECUTION, Map.of("id", run.id())).at("/getWorkFlow/execution/triggers/0/id").asText();
        JsonNode messages = TestApp.data("query($t: String!) { getTriggerMessages(triggerId: $t, dir: OLDER, timestamp: 0, limit: 10)"
            + " { messages { title message } } }", Map.of("t", trigger)).at("/getTriggerMessages/messages");
        assertTrue(messages.toString().contains("Started URL: " + TestApp.url(run.path(""))), messages.toString());
        JsonNode logs = TestApp.data("query($t: String!) { getTriggerLogs(triggerId: $t, dir: OLDER, transactionId: \"\", timestamp: 0, limit: 50)"
            + " { logs } }", Map.of("t", trigger)).at("/getTriggerLogs/logs");
        assertTrue(logs.toString().contains("Created new iteration " + post), logs.toString());

        triggers("triggerStop", run.id(), List.of(run.trigger()));
        HttpResponse<String> stopped = TestApp.get(run.path(""));
        assertEquals(404, stopped.statusCode());
        assertEquals("The trigger t is not started", stopped.body());
    }

    @Test
    void httpFileInStartsAnIterationPerUploadAndRefusesARestrictedExtension() {
        Run run = started("File in", "HttpFileIn", Map.of("readFileContent", true), Map.of());
        String upload = started(TestApp.multipart(run.path(""), Map.of(), "file", "data.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("a,b\n1,2\n", Executions.properties(upload, "t").get("HTTP_FILE_IN_CONTENT").asText());
        assertEquals("data.csv", Executions.properties(upload, "t").get("HTTP_FILE_IN_FILE").get("fileName").asText());
        started(TestApp.multipart(run.path(""), Map.of(), "file", "notes", "a".getBytes(StandardCharsets.UTF_8)));

        HttpResponse<String> refused = TestApp.multipart(run.path(""), Map.of(), "file", "run.sh", "echo".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, refused.statusCode());
        assertEquals("File run.sh can't be uploaded, it contains a restricted file extension!", refused.body());

        Run checked = started("File in for users", "HttpFileIn", Map.of("checkLoggedIn", true, "allowedExtensions", "csv"), Map.of());
        started(TestApp.multipart(checked.path(""), Map.of(), "file", "data.csv", "a".getBytes(StandardCharsets.UTF_8)));
        assertEquals("File notes.txt can't be uploaded, its file extension is not allowed!",
            TestApp.multipart(checked.path(""), Map.of(), "file", "notes.txt", "a".getBytes(StandardCharsets.UTF_8)).body());
        assertEquals("Only a logged-in user can upload files.", TestApp.getAs("nobody", checked.path("")).body());
    }

    @Test
    void triggerStopsItselfAfterItsConfiguredFailures() throws Exception {
        Run run = started("Failing", "HttpFileIn", Map.of(), Map.of("triggerShutdownAfterFailures", 1));
        // The configured budget applies from the first success on.
        started(TestApp.multipart(run.path(""), Map.of(), "file", "data.csv", "a".getBytes(StandardCharsets.UTF_8)));
        assertEquals("The request content should be sent as multipart form data.", TestApp.get(run.path("")).body());
        assertEquals("Shutting down trigger t due to 1 failures.", TestApp.get(run.path("")).body());
        assertEquals(404, TestApp.get(run.path("")).statusCode());
        TestWorkflows.await(() -> "STOPPED".equals(TestApp.data(EXECUTION, Map.of("id", run.id()))
            .at("/getWorkFlow/execution/triggers/0/status").asText()), 10);
    }

    @Test
    void triggersInitRestartsAChangedTriggerAndDropsARemovedOne() throws Exception {
        Run run = started("Init", "HttpTrigger", Map.of(), Map.of());
        Map<String, Object> changed = new HashMap<>(run.trigger());
        changed.put("revision", 2);
        triggers("triggersInit", run.id(), List.of(changed));
        String trigger = TestApp.data(EXECUTION, Map.of("id", run.id())).at("/getWorkFlow/execution/triggers/0/id").asText();
        JsonNode messages = TestApp.data("query($t: String!) { getTriggerMessages(triggerId: $t, dir: OLDER, timestamp: 0, limit: 10)"
            + " { messages { message } } }", Map.of("t", trigger)).at("/getTriggerMessages/messages");
        assertTrue(messages.toString().contains("Restarting trigger since config has changed from revision 0 to 2."), messages.toString());
        started(TestApp.get(run.path("")));

        triggers("triggersInit", run.id(), List.of());
        assertEquals(0, TestApp.data(EXECUTION, Map.of("id", run.id())).at("/getWorkFlow/execution/triggers").size());
        assertEquals(404, TestApp.get(run.path("")).statusCode());
    }

    @Test
    void schedulerStartsAnIterationWhenItsCronIsDue() throws Exception {
        Run run = started("Cron", "Scheduler", Map.of("type", "CRON", "cronExpression", "*/2 * * * * *"), Map.of());
        String iteration = awaitIterations(run.execution(), 1);
        triggers("triggerStop", run.id(), List.of(run.trigger()));
        assertEquals(Map.of("t", "COMPLETED"), Executions.statuses(Executions.finished(iteration)));
        assertTrue(Executions.properties(iteration, "t").containsKey("SCHEDULER_TIME"));
    }

    @Test
    void serverFileListenerStartsAnIterationPerChangedFile(@TempDir Path dir) throws Exception {
        Run run = started("Listener", "ServerFileListener", Map.of("filePath", dir + "/*.csv", "readFileContent", true), Map.of());
        // Written aside, then moved in whole, so a scan never sees a half-written file.
        Files.move(Files.writeString(dir.resolve("in.tmp"), "a\n1\n"), dir.resolve("in.csv"), StandardCopyOption.ATOMIC_MOVE);
        assertEquals("a\n1\n", Executions.properties(awaitIterations(run.execution(), 1), "t").get("SERVER_FILE_LISTENER_CONTENT").asText());
        Files.move(Files.writeString(dir.resolve("in.tmp"), "a\n2\n"), dir.resolve("in.csv"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        assertEquals("a\n2\n", Executions.properties(awaitIterations(run.execution(), 2), "t").get("SERVER_FILE_LISTENER_CONTENT").asText());
        triggers("triggerStop", run.id(), List.of(run.trigger()));
    }

    @Test
    void imsEndpointAnswersIonAndTurnsEachMessageIntoAnIteration(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("TriggerItem.json"), "{\"lastUpdatedOn\":1700000000000,\"schema\":{\"title\":\"Item\",\"type\":\"object\","
            + "\"properties\":{\"id\":{\"type\":\"string\"},\"qty\":{\"type\":\"integer\"}}},\"properties\":{\"IdentifierPaths\":[\"$['id']\"],"
            + "\"VariationPath\":\"$['qty']\",\"TimestampPath\":\"$['qty']\"}}");
        IONApiStandIn ion = IONApiStandIn.start(0, "cid", "csec", "svc", "svcpw", dir);
        try {
            long ionApi = TestWorkflows.upload("stand-in.ionapi", ion.ionApi().getBytes(StandardCharsets.UTF_8));
            Run run = started("IMS", "IMSEndpoint", Map.of("ionAuthFile", Map.of("id", ionApi)), Map.of());
            assertEquals("{\"code\":200,\"status\":\"OK\"}", TestApp.get(run.path("/service/ping")).body());
            assertEquals("{\"supportedVersions\":[\"v3\"]}", TestApp.get(run.path("/service/versions")).body());
            assertEquals("GZIP", Json.parse(TestApp.get(run.path("/service/protocol")).body()).get("supportedEncoding").asText());

            byte[] rows = "{\"id\":\"A1\",\"qty\":3}\n{\"id\":\"B2\",\"qty\":5}\n".getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write(rows);
            }
            String message = "/service/v3/multipartMessage";
            String request = "{\"documentName\":\"%s\",\"documentId\":\"%s\",\"encoding\":\"%s\",\"characterSet\":\"UTF-8\",\"instances\":\"2\"}";
            HttpResponse<String> gz = TestApp.multipart(run.path(message), Map.of("ParameterRequest", String.format(request, "TriggerItem", "d1", "GZIP")),
                "MessagePayload", "p.gz", gzipped.toByteArray());
            assertEquals(202, gz.statusCode(), gz.body());
            String first = awaitIterations(run.execution(), 1);
            HttpResponse<String> none = TestApp.multipart(run.path(message), Map.of("ParameterRequest", String.format(request, "TriggerItem", "d2", "NONE")),
                "MessagePayload", "p.json", rows);
            assertEquals("{\"status\":\"OK\",\"code\":202,\"message\":\"The request was processed successfully\"}", none.body());
            awaitIterations(run.execution(), 2);
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(deflated)) {
                deflate.write(rows);
            }
            HttpResponse<String> df = TestApp.multipart(run.path(message), Map.of("ParameterRequest", String.format(request, "TriggerItem", "d4", "DEFLATE")),
                "MessagePayload", "p.df", deflated.toByteArray());
            assertEquals(202, df.statusCode(), df.body());
            awaitIterations(run.execution(), 3);
            HttpResponse<String> unknown = TestApp.multipart(run.path(message), Map.of("ParameterRequest", String.format(request, "Nothing", "d3", "NONE")),
                "MessagePayload", "p.json", rows);
            assertEquals(500, unknown.statusCode());
            assertTrue(unknown.body().contains("Failed while fetching schema Nothing"), unknown.body());

            assertEquals("Item", Executions.properties(first, "t").get("SCHEMA_NAME").asText());
            JsonNode table = Json.parse(Executions.outputTable(first, "t", "Output"));
            assertEquals("[[\"A1\",3],[\"B2\",5]]", Json.toJson(List.of(table.get(1), table.get(2))).toString());
        } finally {
            ion.stop();
        }
    }
}
