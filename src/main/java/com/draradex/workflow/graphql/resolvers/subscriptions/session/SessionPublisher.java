/*
 * Streams a user's workflow session to a GraphQL subscription. The constructor loads the current
 * session. getUpdate reloads it and returns the new one only when it differs, otherwise null.
 * onClose disconnects the user from whichever session it can find. The base class supplies the
 * publisher and receives the factory's graphQlPublisherExecutor together with the timing
 * arguments.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.session;

import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.noms.app.auth.session.UserSession;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;

import graphql.execution.ExecutionId;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import models.users.User;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionPublisher extends AbstractGraphQLPublisher<WorkFlowSession> {

  private static final Logger log = LoggerFactory.getLogger(SessionPublisher.class);

  private final WorkFlowSessionLoader sessionLoader;
  private final User user;
  private final Long workFlowId;

  private WorkFlowSession session;
  private Timestamp lastClientCheck;

  /**
   * The session is loaded here, so the first getUpdate compares against the state at subscribe
   * time. The values 5, 5 and seconds are passed unchanged to the base class.
   */
  public SessionPublisher(ExecutionId executionId, @NotNull final WorkFlowFactory workFlowFactory, @NotNull final User user, Long workFlowId) throws Exception {
    super(executionId, workFlowFactory.graphQlPublisherExecutor, 5, 5, TimeUnit.SECONDS);

    this.sessionLoader = workFlowFactory.getSessionLoader();
    this.user = user;
    this.workFlowId = workFlowId;
    this.session = sessionLoader.getSession(workFlowId, user);
  }

  @Override
  public WorkFlowSession getUpdate() throws Exception {
    var sendUpdates = false;

    // Each call reloads the session and bumps the held session's activity date, whether or not
    // anything changed. A change is detected only through WorkFlowSession.equals.
    WorkFlowSession newSession = sessionLoader.getSession(workFlowId, user);
    session.updateLastActivityDate();

    if (!newSession.equals(session)) {
      sendUpdates = true;
    }

    if (sendUpdates) { // We will send updates!
      // On a change, the user's online-session activity and lastClientCheck are refreshed, and the
      // reloaded session replaces the held one so the next call compares against it.
      UserSession onlineSession = UserSession.getOnlineSession(user.getId());
      onlineSession.updateLastActivityDate();
      lastClientCheck = Timestamp.from(Instant.now());
      session = newSession;
      return session;
    }
    return null;
  }

  /**
   * When no session is held, for example after setSession(null), this falls back to a lookup by
   * workflow id.
   */
  public void onClose() {
    if (session != null) {
      session.disconnectUser();
    } else {
      WorkFlowSession sessionFound = sessionLoader.getIfPresentByWorkFlowId(getWorkFlowId());
      if (sessionFound != null) {
        sessionFound.disconnectUser();
      }
    }
  }

  @Override
  public int hashCode() {
    return transactionId.hashCode();
  }

  public WorkFlowSessionLoader getSessionLoader() {
    return sessionLoader;
  }

  public User getUser() {
    return user;
  }

  public Long getWorkFlowId() {
    return workFlowId;
  }

  public WorkFlowSession getSession() {
    return session;
  }

  public Timestamp getLastClientCheck() {
    return lastClientCheck;
  }

  public void setSession(WorkFlowSession session) {
    this.session = session;
  }

  public void setLastClientCheck(Timestamp lastClientCheck) {
    this.lastClientCheck = lastClientCheck;
  }
}
