/*
 * Runs built-in node processors end to end. Each test builds a workflow from node and connection
 * maps, deploys it, runs a PROD iteration, and checks the outputs, node details, statuses or logs
 * that the Executions helpers read back. run bundles the create, deploy, iterate and wait steps.
 * Tests that need a log level or a second iteration call those steps themselves. JUnit applies
 * TestApp.Licensed to every test, and the temporary directory holds the files that the
 * file-reading nodes read.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import models.system.db.DBConnection;
import models.system.db.DBSchema;
import models.system.db.DBSchemaTableFieldData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.draradex.noms.app.Executions.DATA_FRAME;
import static com.draradex.noms.app.Executions.content;
import static com.draradex.noms.app.Executions.details;
import static com.draradex.noms.app.Executions.output;
import static com.draradex.noms.app.Executions.outputTable;
import static com.draradex.noms.app.Executions.source;
import static com.draradex.noms.app.TestWorkflows.NODE_FILE;
import static com.draradex.noms.app.TestWorkflows.connection;
import static com.draradex.noms.app.TestWorkflows.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Each built-in node processor run inside an iteration of a deployed (PROD) workflow, on input the test makes. */
@ExtendWith(TestApp.Licensed.class)
class BuiltInNodesTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so files written by one
     * test are not seen by the next.
     */
    @TempDir
    Path dir;

    /** Creates the workflow, deploys it and runs one PROD iteration to its end; answers the iteration id. */
    static String run(String name, List<?> nodes, List<?> connections) throws InterruptedException {
        // The last argument passes no further items to create.
        long id = TestWorkflows.create(name, nodes, connections, List.of());
        // Deploying comes first, so that a PROD iteration has a deployed workflow to run.
        Executions.deploy(id);
        String iteration = Executions.iterate(id, "PROD", Map.of());
        // Waits for the iteration to end, so the outputs and details read afterwards are complete.
        Executions.finished(iteration);
        return iteration;
    }

    @Test
    void dataAppenderAppendsByPositionAndPadsTheMissingColumns() throws Exception {
        // The left table has two columns, a and b, with one row (1, x). The right table comes from
        // Executions.table(2), which has one column a holding 2.
        String it = run("Appender", List.of(source("left", "Table.read().csv('a,b\\n1,x', 't')"), source("right", Executions.table(2)),
                node("append", "DataAppender", Map.of(), List.of())),
            List.of(connection("c1", "ScriptSourceTable", "left", "True", "append", "LeftDataFrame", DATA_FRAME),
                connection("c2", "ScriptSourceTable", "right", "True", "append", "RightDataFrame", DATA_FRAME)));
        // Rows are appended by position. The header and (1, x) come from the left table. The right
        // value 2 lands under a, and the missing b is padded with an empty string.
        assertEquals("[[\"a\",\"b\"],[1,\"x\"],[2,\"\"]]", outputTable(it, "append", "OutputDataFrame"));
        // Two columns against one is reported as a node message, not as a failure.
        assertTrue(details(it, "append").get("messages").toString().contains("don't have the same number of columns"));
    }

    @Test
    void serverFileReadReadsAPathAndTheFirstMatchOfAPattern() throws Exception {
        Files.writeString(dir.resolve("report-1.csv"), "id\n1\n");
        // The first node reads an exact path and its content. The second uses the pattern
        // report-*.csv, which here matches only the one file.
        String it = run("Server file", List.of(
            node("path", "ServerFileRead", Map.of("filePath", dir.resolve("report-1.csv").toString(), "readFileContent", true), List.of()),
            node("pattern", "ServerFileRead", Map.of("filePath", dir.resolve("report-*.csv").toString()), List.of())), List.of());
        assertEquals("id\n1\n", content(output(it, "path", "OutputFile")));
        // The pattern node's output carries the name of the file that matched.
        assertEquals("report-1.csv", output(it, "pattern", "OutputFile").get("originalName").asText());
        assertTrue(details(it, "pattern").get("messages").toString().contains("We processed the first file found"));
    }

    @Test
    void winShareFileReadCopiesTheFileFromTheShare() throws Exception {
        // .ci/run starts Samba and sets these; without them there is no share to read.
        assumeTrue(System.getenv("WINSHARE_PORT") != null, "WINSHARE_* variables not set");
        // The nanoTime suffix keeps repeated runs from reusing a name in the share directory.
        String name = "share-" + System.nanoTime() + ".txt";
        // The file is written straight into the directory behind the share, so the node has to
        // fetch it over the share.
        Files.writeString(Path.of(System.getenv("WINSHARE_DIR"), name), "from the share");
        // The node connects to the loopback host on the port from the environment, with an empty
        // domain.
        String it = run("Share", List.of(node("share", "WinShareFileRead", Map.of("host", "127.0.0.1:" + System.getenv("WINSHARE_PORT"),
            "domain", "", "user", System.getenv("WINSHARE_USER"), "password", System.getenv("WINSHARE_PASSWORD"),
            "filePath", System.getenv("WINSHARE_SHARE") + "/" + name), List.of())), List.of());
        assertEquals("from the share", content(output(it, "share", "OutputFile")));
    }

    @Test
    void b2wsClientFileReadGetsTheFileThroughTheUsersClient() throws Exception {
        Files.writeString(dir.resolve("client.txt"), "on the desktop");
        // The node gets a path on this machine, and the test expects the same content back in the
        // node's output file.
        List<?> nodes = List.of(node("client", "B2WSClientFileRead", Map.of("filePath", dir.resolve("client.txt").toString()), List.of()));
        assertEquals("on the desktop", content(output(run("Client", nodes, List.of()), "client", "OutputFile")));
    }

    @Test
    void fileUploaderSendsTheUploadedFile() throws Exception {
        // The upload returns a stored file id, which the node takes as a map with an "id" key.
        long stored = TestWorkflows.upload("upload.csv", "a\n1\n".getBytes(StandardCharsets.UTF_8));
        String it = run("Uploader", List.of(node("upload", "FileUploader", Map.of("uploadedFile", Map.of("id", stored)), List.of())), List.of());
        JsonNode file = output(it, "upload", "OutputFile");
        assertEquals("upload.csv", file.get("originalName").asText());
        assertEquals("a\n1\n", content(file));
    }

    @Test
    void fileRenamerRenamesTheInputFileWithAnExpression() throws Exception {
        // The "make" node creates a temporary file made.csv holding x, which is connected into the
        // renamer's InputFile.
        String it = run("Renamer", List.of(
                node("make", "ScriptSourceFile", Map.of("code", "FileUtil.createTempFile('made.csv', 'x')"), List.of()),
                node("rename", "FileRenamer", Map.of("newName", "renamed-${1 + 1}", "changeExtension", true, "newFileExtension", "txt"), List.of())),
            List.of(connection("c1", "ScriptSourceFile", "make", "True", "rename", "InputFile", NODE_FILE)));
        JsonNode renamed = output(it, "rename", "OutputFile");
        // ${1 + 1} evaluates to 2, and changeExtension replaces csv with txt, so the name is
        // renamed-2.txt. The content is untouched.
        assertEquals("renamed-2.txt", renamed.get("computedName").asText());
        assertEquals("x", content(renamed));
    }

    @Test
    void routerForwardsTheChosenInputOnly() throws Exception {
        // The router gets a file on Input1 and a table on Input2, so the two inputs are of
        // different kinds.
        String it = run("Router", List.of(
                node("file", "ScriptSourceFile", Map.of("code", "FileUtil.createTempFile('f.txt', 'x')"), List.of()),
                source("table", Executions.table(7)),
                node("route", "Router", Map.of("inputFrom", "Input2"), List.of())),
            List.of(connection("c1", "ScriptSourceFile", "file", "True", "route", "Input1", NODE_FILE),
                connection("c2", "ScriptSourceTable", "table", "True", "route", "Input2", DATA_FRAME)));
        // Input2 is chosen, so the output is the table with its row 7 and not the file.
        assertEquals("[[\"a\"],[7]]", outputTable(it, "route", "Output"));
    }

    @Test
    void conditionSendsTheInputWhenTrueAndSkipsWhatFollowsWhenFalse() throws Exception {
        // The "yes" node tests 1 < 2 (true) and the "no" node tests 1 > 2 (false). The "after"
        // node hangs off "no".
        String it = run("Condition", List.of(source("table", Executions.table(1)),
                node("yes", "Condition", Map.of("code", "1 < 2"), List.of()),
                node("no", "Condition", Map.of("code", "1 > 2"), List.of()),
                node("after", "CustomScript", Map.of("code", "true"), List.of())),
            List.of(connection("c1", "ScriptSourceTable", "table", "True", "yes", "Input", DATA_FRAME),
                connection("c2", "ScriptSourceTable", "table", "True", "no", "Input", DATA_FRAME),
                connection("c3", "Condition", "no", "True", "after", "Input", DATA_FRAME)));
        // On true, the input is passed on as the same stored object, so both ids are equal.
        assertEquals(output(it, "table", "True").get("id"), output(it, "yes", "True").get("id"));
        // On false, the node sends no True output.
        assertNull(output(it, "no", "True"));
        assertTrue(details(it, "no").get("messages").toString().contains("Returned: False, skipping execution"));
        // The node after the false condition ends as SKIPPED; statuses reads the value that
        // finished returns.
        assertEquals("SKIPPED", Executions.statuses(Executions.finished(it)).get("after"));
    }

    @Test
    void customScriptSendsTheTableItsScriptReturns() throws Exception {
        // The script keeps the rows where a is greater than 1, so the input 1, 2, 3 becomes 2, 3.
        String it = run("Custom script", List.of(source("table", Executions.table(1, 2, 3)),
                node("filter", "CustomScript", Map.of("code", "var t = NodeInputReader.inputAsDataFrame(); t.where(t.intColumn('a').isGreaterThan(1))"), List.of())),
            List.of(connection("c1", "ScriptSourceTable", "table", "True", "filter", "Input", DATA_FRAME)));
        assertEquals("[[\"a\"],[2],[3]]", outputTable(it, "filter", "True"));
    }

    @Test
    void customScriptCountsTheRowsOfEachInputByIndex() throws Exception {
        // Inputs are counted by index: input 0 has 2 rows and input 1 has 1 row. The script builds
        // a one-column table named rows that holds their sum.
        String it = run("Two inputs", List.of(source("one", Executions.table(1, 2)), source("two", Executions.table(3)),
                node("count", "CustomScript", Map.of("code", "Table.read().csv('rows\\n' + (NodeInputReader.inputAsDataFrameByIndexTotalRows(0)"
                    + " + NodeInputReader.inputAsDataFrameByIndexTotalRows(1)), 'n')"), List.of())),
            List.of(connection("c1", "ScriptSourceTable", "one", "True", "count", "Input", DATA_FRAME),
                connection("c2", "ScriptSourceTable", "two", "True", "count", "Input", DATA_FRAME)));
        // 2 + 1 gives the single value 3.
        assertEquals("[[\"rows\"],[3]]", outputTable(it, "count", "True"));
    }

    @Test
    void pythonScriptSendsTheFileItsScriptNames() throws Exception {
        Files.writeString(dir.resolve("in.txt"), "x");
        String out = dir.resolve("py-out.txt").toString();
        // The script writes to a path in the temporary directory, held in its filePath variable,
        // and prints a line. The test expects the node to send that file and to report the printed
        // text.
        String it = run("Python", List.of(
                node("read", "ServerFileRead", Map.of("filePath", dir.resolve("in.txt").toString()), List.of()),
                node("py", "PythonScript", Map.of("code", "filePath = '" + out + "'\nopen(filePath, 'w').write('from python')\nprint('wrote it')"), List.of())),
            List.of(connection("c1", "ServerFileRead", "read", "OutputFile", "py", "Input", NODE_FILE)));
        assertEquals("from python", content(output(it, "py", "True")));
        assertTrue(details(it, "py").get("messages").toString().contains("wrote it"));
    }

    @Test
    void scriptSourceFileReadsTheSampleDatabaseThatTheStartSetsUp() throws Exception {
        // Starts or reuses the app before waiting on what its start sets up.
        TestApp.app();
        // The start sets the samples up after it has recovered the live executions.
        DBSchema[] shop = new DBSchema[1];
        // Polls for up to 30 until the sample database exists and its sample_shop schema has
        // tables. A one-element array holds the found schema, because a Java lambda cannot assign
        // a local variable.
        TestWorkflows.await(() -> DBConnection.getSampleDatabase() != null && (shop[0] = DBSchema.getByConnection(DBConnection.getSampleDatabase())
            .stream().filter(schema -> schema.getName().equals("sample_shop") && !schema.getTables().isEmpty()).findFirst().orElse(null)) != null, 30);
        DBConnection sample = DBConnection.getSampleDatabase();
        // Checks the customers columns and their order.
        assertEquals("[id, name, city]", shop[0].getTables().get("customers").stream().map(DBSchemaTableFieldData::getName).toList().toString());
        // The script counts the customers through the sample connection's id and writes the count
        // into a file.
        String it = run("Script file", List.of(node("file", "ScriptSourceFile", Map.of("code", "FileUtil.createTempFile('customers.txt',"
            + " DbUtil.queryValue(" + sample.getId() + ", 'SELECT COUNT(*) FROM sample_shop.customers'))"), List.of())), List.of());
        // The sample customers table is expected to hold 3 rows.
        assertEquals("3", content(output(it, "file", "True")));
    }

    @Test
    void scriptSourceObjectSendsTheJsonItsScriptBuilds() throws Exception {
        // The script increments the stored counter runs, posts a GraphQL query to the app's own
        // endpoint, and keeps the first registered node.
        String code = "var o = JsonUtil.newObject(); o.put('runs', StateUtil.inc('runs'));"
            + " o.set('node', JsonUtil.parse(HttpUtil.post('" + TestApp.url("/graphql") + "').header('Content-Type', 'application/json')"
            + ".body('{\"query\": \"{ registeredNodes { id } }\"}').asString().getBody()).at('/data/registeredNodes/0')); o";
        long id = TestWorkflows.create("Script object", List.of(node("object", "ScriptSourceObject", Map.of("code", code), List.of())), List.of(), List.of());
        Executions.deploy(id);
        Executions.finished(Executions.iterate(id, "PROD", Map.of()));
        // A second iteration on the same deployment shows that the counter kept its value between
        // iterations.
        String second = Executions.iterate(id, "PROD", Map.of());
        Executions.finished(second);
        // runs is 2 after two iterations, and HttpTrigger is the first registered node.
        assertEquals("{\"runs\":2,\"node\":{\"id\":\"HttpTrigger\"}}", output(second, "object", "True").get("data").toString());
    }

    @Test
    void scriptSourceObjectSendsJsonLargerThanTheStorageAllocation() throws Exception {
        // Builds a string of 3,000,000 characters, and the test expects all of it in the output.
        String it = run("Large object", List.of(node("object", "ScriptSourceObject",
            Map.of("code", "var o = JsonUtil.newObject(); o.put('s', 'x'.repeat(3000000)); o"), List.of())), List.of());
        assertEquals(3000000, output(it, "object", "True").at("/data/s").asText().length());
    }

    @Test
    void scriptSourceTableSendsItsTable() throws Exception {
        // table(4, 5) gives column a with rows 4 and 5.
        assertEquals("[[\"a\"],[4],[5]]", outputTable(run("Script table", List.of(source("table", Executions.table(4, 5))), List.of()), "table", "True"));
    }

    @Test
    void imsPushTakesTheFrameAndSendsNothing() throws Exception {
        long id = TestWorkflows.create("IMS push");
        // The log level is set to DEBUG, so the per-node execution line checked below shows up in
        // the logs.
        TestWorkflows.update(id, "IMS push", Map.of("logLevel", "DEBUG"), List.of(), List.of(source("table", Executions.table(1)),
            node("push", "IMSPush", Map.of(), List.of())), List.of(connection("c1", "ScriptSourceTable", "table", "True", "push", "DataFrame", DATA_FRAME)), List.of());
        Executions.deploy(id);
        String it = Executions.iterate(id, "PROD", Map.of());
        assertEquals("COMPLETED", Executions.statuses(Executions.finished(it)).get("push"));
        // The node details hold one list entry for the single-row input.
        assertEquals(1, details(it, "push").at("/data/list").size());
        // Reads the iteration logs through GraphQL, and prints them if the check fails.
        String logs = TestApp.data("query($id: String!) { getExecutionIterationDetails(iterationId: $id) { logs } }", Map.of("id", it)).toString();
        assertTrue(logs.contains("Executing the node push"), logs);
    }
}
