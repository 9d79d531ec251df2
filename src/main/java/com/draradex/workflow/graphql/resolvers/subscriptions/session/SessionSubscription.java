/*
 * Resolves the openSession subscription. It takes the caller from the GraphQL local context,
 * checks read permission on the workflow and returns a SessionPublisher's stream for that workflow
 * and user.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.session;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;

import graphql.GraphQLException;
import graphql.kickstart.tools.GraphQLSubscriptionResolver;
import graphql.schema.DataFetchingEnvironment;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowParent;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SessionSubscription implements GraphQLSubscriptionResolver {
  private static final Logger log = LoggerFactory.getLogger(SessionSubscription.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;

  @Inject
  public SessionSubscription(@NotNull final WorkFlowFactory workFlowFactory) {
    this.workFlowFactory = workFlowFactory;
    sessionLoader = workFlowFactory.getSessionLoader();
  }

  @SuppressWarnings("unused")
  public Publisher<WorkFlowSession> openSession(Long workFlowId, DataFetchingEnvironment environment) {
    try {
      User user = environment.getLocalContext();

      WorkFlowParent workFlowParent = WorkFlowParent.getById(workFlowId);
      // This is evaluated only when JVM assertions are enabled.
      assert workFlowParent != null;

      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_READ);

      // The publisher loads the session in its constructor, so a loader failure surfaces here
      // before any stream is returned.
      SessionPublisher newPublisher = new SessionPublisher(environment.getExecutionId(), workFlowFactory, user, workFlowId);

      log.info("Subscription {} openSession for user {}", workFlowId, user.getUsername());
      return newPublisher.getPublisher();
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

}
