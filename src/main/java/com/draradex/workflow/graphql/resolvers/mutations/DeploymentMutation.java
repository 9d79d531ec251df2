/*
 * GraphQL mutations that deploy, undeploy, publish and unpublish a workflow and its report. Each
 * resolves the user, opens a read-only session for the workflow id, loads the WorkFlowParent,
 * checks deploy permission and then hands the work to the factory's DeployService. Failures inside
 * the try are wrapped in GraphQLException. Deploy answers with the deployment and an execution id,
 * undeploy with an empty response, and both publish actions with Empty(0).
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.engine.core.deployment.DeployService;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.deplyment.DeploymentResponse;
import com.draradex.workflow.graphql.models.deplyment.WorkFlowDeployInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.runtime.WorkFlowDeployment;

import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DeploymentMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(DeploymentMutation.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  @Inject
  public DeploymentMutation(@NotNull WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  public DeploymentResponse workFlowDeploy(
      @NotNull WorkFlowDeployInput input,
      DataFetchingEnvironment environment
  ) throws Exception {
    User user = getUser(environment);

    // Opened before the try so the catch can log deploy failures to it; a failure here propagates
    // unwrapped.
    WorkFlowSession session = this.sessionLoader.readOnlySession(input.getWorkFlowId());

    try {
      WorkFlowParent workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
      // An explicit check with a clear message; the other mutations use assert, which runs only
      // when assertions are enabled with -ea.
      if(workFlowParent == null){
        throw new Exception("Can't find workflow id " + input.getWorkFlowId());
      }
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_DEPLOY);

      // deploy returns the execution manager together with the deployment record; the response
      // takes the record and the manager's current execution id.
      Pair<WorkFlowExecutionManager, WorkFlowDeployment> pair =
          this.workFlowFactory
              .getDeployService()
              .deploy(
                  user,
                  workFlowParent,
                  session,
                  input
              );

      return new DeploymentResponse(pair.getSecond(), pair.getFirst().getExecution().getId());
    } catch (Exception e) {
      // Only deploy writes its failure to the workflow session; the other mutations just wrap the
      // exception.
      session.error(
          user,
          "Failed while deploying {}",
          input,
          e
      );
      throw new GraphQLException(e);
    }
  }

  public DeploymentResponse workFlowUnDeploy(
      long workFlowId,
      DataFetchingEnvironment environment
  ) throws Exception {
    User user = getUser(environment);
    WorkFlowSession session = this.sessionLoader.readOnlySession(workFlowId);

    try {
      WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_DEPLOY);

      this.workFlowFactory.getDeployService()
          .unDeploy(
              user,
              workFlowParent,
              session
          );

      // Undeploy has no deployment or execution to report, so both fields are null.
      return new DeploymentResponse(null, null);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public Empty publishReport(
      long workFlowId,
      String menuId,
      DataFetchingEnvironment environment
  ) throws ExecutionException {
    User user = getUser(environment);
    WorkFlowSession session = this.sessionLoader.readOnlySession(workFlowId);

    try {
      WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_DEPLOY);

      // Publishing requires an existing deployment; if there is none, a NullPointerException with
      // this message is thrown and wrapped as GraphQLException.
      Objects.requireNonNull(workFlowParent.deployment(), "Workflow is not deployed");

      // Publishes to the given menu id.
      this.workFlowFactory.getDeployService()
          .publishUnPublishReportAction(
              workFlowParent,
              session,
              user,
              DeployService.PublishAction.PUBLISH,
              menuId,
              true
          );

      session.info(
          user,
          "Finished publishReport workflow {} to menu {}",
          workFlowId,
          menuId
      );

      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  public Empty unPublishReport(
      long workFlowId,
      DataFetchingEnvironment environment
  ) throws ExecutionException {
    User user = getUser(environment);
    WorkFlowSession session = this.sessionLoader.readOnlySession(workFlowId);

    try {
      WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_DEPLOY);

      // Passes no menu id; the completion log below describes this as removal from all menus.
      this.workFlowFactory.getDeployService()
          .publishUnPublishReportAction(
              workFlowParent,
              session,
              user,
              DeployService.PublishAction.UN_PUBLISH,
              null,
              true
          );

      session.info(
          user,
          "Finished unPublishReport workflow {}, from all menus.",
          workFlowId
      );

      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

}
