/*
 * Loads a workflow for the builder in two ways. getSession checks read permission, gets a session
 * from the factory's session loader and returns DEV or PROD session data in a wrapper. In DEV, the
 * first caller is connected as the session user and later callers get a read-only flag.
 * getWorkFlow checks the licence, existence, deletion and permissions, then builds a WorkFlowBase
 * from the parent, its current version for the environment and the last execution for that
 * environment. Every exception inside either method reaches the client as a GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.queries.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowBase;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.session.WorkFlowSessionWrap;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLObjectType;
import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;

@Singleton
public class WorkflowBuilderQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(WorkflowBuilderQuery.class);
    /**
     * WorkFlow Factory
     */
    private final WorkFlowFactory workFlowFactory;
    /**
     * The loader is taken once from the factory in the constructor and shared by every request
     * through this singleton.
     */
    private final WorkFlowSessionLoader sessionLoader;

    @Inject
    public WorkflowBuilderQuery(@NotNull WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
        sessionLoader = workFlowFactory.getSessionLoader();
    }

    public WorkFlowSessionWrap getSession(
            Long workFlowId,
            WorkFlowEnvironment env,
            DataFetchingEnvironment environment) {
        try {
            User user = getUser(environment);
            boolean readOnly = false;


            WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
            assert workFlowParent != null;
            // Read permission on the workflow is checked before any session is loaded.
            ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);
            WorkFlowSession session = sessionLoader.readOnlySession(workFlowId);

            JsonNode sessionData;

            // DEV also requires the B2DATA_DEV system permission, checked before the caller is
            // connected.
            if (env.equals(WorkFlowEnvironment.DEV)) {
                ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_DEV, false);
                // If no user holds the session, the caller is connected. Otherwise the caller gets
                // the same data with readOnly set to true.
                if (!session.hasUser()) {
                    session.info(user, "Session opened for user {}", user.getUsername());
                    session.connectUser(user);
                } else {
                    readOnly = true;
                    session.info(user, "Session opened for user {} Read Only", user.getUsername());
                }

                sessionData = session.getSessionDataDev();
            } else {
                // In PROD no user is connected and readOnly stays false.
                sessionData = session.getSessionDataProd();
            }

            // Missing session data is replaced by an empty JSON object, so the wrapper always
            // carries a JSON value.
            return new WorkFlowSessionWrap(session,
                    sessionData != null ? sessionData : Json.newObject(),
                    readOnly);
        } catch (Exception e) {

            throw new GraphQLException(e);

        }
    }

    /**
     * Get Workflow Data, from id and Env
     */
    public WorkFlowBase getWorkFlow(Long workFlowId,
            WorkFlowEnvironment env,
            DataFetchingEnvironment environment) {

        try {
            if (!WorkFlowFactory.hasB2dataOrB2OutputLicense()) {
                throw new GraphQLException("You don't have license to use B2Data");
            }
            User user = getUser(environment);
            WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);

            // Existence and deletion are checked before any permission check, so an unknown or
            // removed id gets a specific message.
            if (workFlowParent == null) {
                throw new GraphQLException("Can't find workflow!");
            }
            if (workFlowParent.isDeleted()) {
                throw new GraphQLException("WorkFlow '" + workFlowId + "' already removed from system!");
            }

            ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);

            // Only DEV needs the extra B2DATA_DEV system permission; other environments need only
            // read access.
            if (env.equals(WorkFlowEnvironment.DEV)) {
                ACLPermissionCheck
                        .permSystemCheck(user, ACLSubject.B2DATA_DEV, false);
            }
            workFlowParent.initBeanAllowed(ACLObjectType.B2DATA, user);

            log.debug("Loading Workflow {}, with Env: {}", workFlowParent.getId(), env);

            WorkFlow currentWorkFlow = workFlowParent.current(env);
            WorkFlowExecution lastExecution = workFlowParent.getExecutionByEnv(env);

            /**
             * Check if the flow and execution env are the same
             */
            if (!env.equals(currentWorkFlow.getEnv())) {
                // A plain Exception is thrown here; the catch below wraps it in a GraphQLException
                // like every other failure.
                throw new Exception("Something went wrong the workflow has been loaded with a wrong env, expected: " + env + ", Actual: " + currentWorkFlow.getEnv());
            }

            // Messages and manager are set up only when an execution exists. Otherwise
            // WorkFlowBase.build receives null for the execution.
            if (lastExecution != null) {
                lastExecution.initManagerAndMessages(workFlowFactory);
            }

            return WorkFlowBase.build(workFlowParent, currentWorkFlow, lastExecution);

        } catch (Exception e) {

            throw new GraphQLException(e);

        }
    }

}
