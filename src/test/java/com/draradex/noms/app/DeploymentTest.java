/*
 * Covers the PROD lifecycle of workflows built by Executions.appender: deploying, undeploying,
 * publishing the report, and listing PROD iterations in the history. Each test creates its own
 * workflow, so tests share no workflow data; the last test turns the license off at its end.
 * DEPLOY and PARENT are the shared requests: one deploys, the other reads back the PROD view of
 * the workflow's parent, its deployment and its current execution.
 */
package com.draradex.noms.app;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The deployment jobs (deploy, undeploy, publish and unpublish the report) and the history of PROD iterations. */
@ExtendWith(TestApp.Licensed.class)
class DeploymentTest {

    /**
     * Returns the new execution id together with the stored deployment, so the test can match the
     * id against the PROD execution it reads afterwards.
     */
    static final String DEPLOY = "mutation($in: WorkFlowDeployInput!) { workFlowDeploy(input: $in) { executionId deployment { revision comments } } }";
    /**
     * Reads the deployed, hasReport and published flags plus the current PROD execution, the
     * fields the tests check after each job.
     */
    static final String PARENT = "query($id: Long!) { getWorkFlow(workFlowId: $id, env: PROD) { parent { deployed hasReport deployment { published } }"
        + " execution { id status } } }";

    @Test
    void deployStartsTheWorkflowInProd() throws Exception {
        long id = Executions.appender("Deploy");
        // autoStart true has the deployment start a PROD execution at once, and comments is echoed
        // back in the deployment.
        JsonNode deployed = TestApp.data(DEPLOY, Map.of("in", Map.of("workFlowId", id, "type", "LOCAL", "autoStart", true, "comments", "v1")))
            .get("workFlowDeploy");
        assertEquals("v1", deployed.at("/deployment/comments").asText());
        JsonNode prod = TestApp.data(PARENT, Map.of("id", id)).get("getWorkFlow");
        assertTrue(prod.at("/parent/deployed").asBoolean());
        // The execution that the deploy returned must be the one PROD now reports, and it must
        // already be LIVE.
        assertEquals(deployed.get("executionId"), prod.at("/execution/id"));
        assertEquals("LIVE", prod.at("/execution/status").asText());
        // Running one PROD iteration to completion shows that the started execution actually runs,
        // not just that its status says LIVE.
        assertEquals("COMPLETED", Executions.finished(Executions.iterate(id, "PROD", Map.of())).get("status").asText());

        // An id expected to be unused checks that the refusal names the missing workflow id.
        JsonNode unknown = TestApp.graphql(DEPLOY, Map.of("in", Map.of("workFlowId", 999999, "type", "LOCAL")));
        assertTrue(unknown.at("/errors/0/message").asText().contains("Can't find workflow id 999999"), unknown.toString());
    }

    @Test
    void undeployStopsProdAndClearsTheDeployment() {
        long id = Executions.appender("Undeploy");
        // Executions.deploy returns the PROD execution id, which is kept so the execution can be
        // found in the list after the undeploy.
        String execution = Executions.deploy(id);
        String undeploy = "mutation($id: Long!) { workFlowUnDeploy(workFlowId: $id) { executionId } }";
        TestApp.data(undeploy, Map.of("id", id));
        JsonNode prod = TestApp.data(PARENT, Map.of("id", id)).get("getWorkFlow");
        assertFalse(prod.at("/parent/deployed").asBoolean());
        JsonNode executions = TestApp.data("query($id: Long!) { getExecutionsList(input: {workFlowId: $id, env: PROD, page: 1, limit: 5})"
            + " { list { id status } } }", Map.of("id", id));
        // Undeploy keeps the execution record and sets it OFFLINE, so the first listed PROD
        // execution is still the deployed one.
        assertEquals(execution, executions.at("/getExecutionsList/list/0/id").asText());
        assertEquals("OFFLINE", executions.at("/getExecutionsList/list/0/status").asText());
        // A second undeploy of the same workflow is refused, because the workflow is no longer
        // deployed.
        assertTrue(TestApp.graphql(undeploy, Map.of("id", id)).at("/errors/0/message").asText().contains("is not deployed"));
    }

    @Test
    void publishAndUnpublishTheReport() {
        long id = Executions.appender("Report");
        // Deploys first, because the report belongs to a deployment, as the published flag in
        // PARENT shows.
        Executions.deploy(id);
        TestApp.data("mutation($id: Long!) { publishReport(workFlowId: $id) { t } }", Map.of("id", id));
        JsonNode published = TestApp.data(PARENT, Map.of("id", id)).at("/getWorkFlow/parent");
        assertTrue(published.at("/deployment/published").asBoolean());
        assertTrue(published.at("/hasReport").asBoolean());
        // Unpublishing clears both published and hasReport, so hasReport follows the publish
        // state.
        TestApp.data("mutation($id: Long!) { unPublishReport(workFlowId: $id) { t } }", Map.of("id", id));
        JsonNode unpublished = TestApp.data(PARENT, Map.of("id", id)).at("/getWorkFlow/parent");
        assertFalse(unpublished.at("/deployment/published").asBoolean());
        assertFalse(unpublished.at("/hasReport").asBoolean());

        // An unknown menuId refuses the publish, and the message names that menu.
        JsonNode unknownMenu = TestApp.graphql("mutation($id: Long!) { publishReport(workFlowId: $id, menuId: \"nope\") { t } }", Map.of("id", id));
        assertTrue(unknownMenu.at("/errors/0/message").asText().contains("Can't find report menu nope"), unknownMenu.toString());
    }

    @Test
    void historyListsProdIterationsOfDeployedWorkflows() throws Exception {
        // nanoTime makes the name unique, so the workflow filter at the end matches only this
        // workflow.
        String name = "History " + System.nanoTime();
        long id = Executions.appender(name);
        Executions.deploy(id);
        // One PROD and one DEV iteration are run, and the history must count only the PROD one, so
        // total is 1.
        Executions.finished(Executions.iterate(id, "PROD", Map.of()));
        Executions.start(id);
        Executions.finished(Executions.iterate(id, "DEV", Map.of()));

        String history = "query($in: HistoryFilter!) { iterationsHistory(input: $in) { total list { workFlowName status executedBy { username } } } }";
        JsonNode all = TestApp.data(history, Map.of("in", Map.of("workFlowId", id, "page", 1, "limit", 10))).get("iterationsHistory");
        assertEquals(1, all.get("total").asInt());
        assertEquals(name, all.at("/list/0/workFlowName").asText());
        assertEquals("admin", all.at("/list/0/executedBy/username").asText());
        // Filtering by FAILED finds nothing, because the only PROD iteration completed.
        assertEquals(0, TestApp.data(history, Map.of("in", Map.of("workFlowId", id, "status", "FAILED", "page", 1, "limit", 10)))
            .at("/iterationsHistory/total").asInt());

        JsonNode workflows = TestApp.data("query($f: String) { iterationsHistoryWorkFlows(filterBy: $f) { id } }", Map.of("f", name));
        assertEquals(id, workflows.at("/iterationsHistoryWorkFlows/0/id").asLong());

        // With the license turned off, the same history query is refused with a message that
        // mentions the license.
        TestApp.licensed(false);
        assertTrue(TestApp.graphql(history, Map.of("in", Map.of("page", 1, "limit", 10))).at("/errors/0/message").asText().contains("license"));
    }
}
