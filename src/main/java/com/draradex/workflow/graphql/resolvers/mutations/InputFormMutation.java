/*
 * Provides mutations that save and clear a user's defaults for a workflow's input form. Saving
 * finds or creates the caller's WorkFlowDefault for the workflow and replaces its values with the
 * submitted properties. The values are tied to the InputFormProcessor node of the chosen
 * environment's current version; the method then copies the settings, stamps the node revision and
 * saves. Clearing soft-deletes a default owned by the caller. Both operations log to the
 * workflow's read-only session and rethrow failures as GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.workflow.builtin.triggers.inputform.InputFormProcessor;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.graphql.models.Empty;
import com.draradex.workflow.graphql.models.inputform.InputFormInputs;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowParent;
import models.workflow.defaults.WorkFlowDefault;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InputFormMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(InputFormMutation.class);

  private final WorkFlowSessionLoader sessionLoader;

  @Inject
  public InputFormMutation(
          @NotNull WorkFlowFactory workFlowFactory
  ) {
    this.sessionLoader = workFlowFactory.getSessionLoader();
  }

  /**
   * An unknown workflow id fails before the permission check. The B2DATA_REPORTS_ACCESS check is
   * system-wide, not per workflow.
   */
  public WorkFlowDefault inputFormSaveDefaults(InputFormInputs input, DataFetchingEnvironment environment) {
    User user = getUser(environment);

    try {
      WorkFlowParent workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
      if (workFlowParent == null)
        throw new Exception("Can't find workflow id " + input.getWorkFlowId());

      ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_REPORTS_ACCESS, false);

      WorkFlowSession session = sessionLoader.readOnlySession(input.getWorkFlowId());
      return update(session, workFlowParent, input, user);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * An unknown id returns Empty(0) without error. A default that is already deleted is left alone
   * and nothing is logged.
   */
  public Empty inputFormClearDefaults(String defaultId, DataFetchingEnvironment environment) {
    User user = getUser(environment);
    try {
      WorkFlowDefault defaults = WorkFlowDefault.getById(defaultId);
      if (defaults != null) {
        ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_REPORTS_ACCESS, false);
        // A default with no owner, or one owned by another user, is reported with the same
        // not-found message as a missing id.
        if (defaults.getUser() == null || !user.getUsername().equals(defaults.getUser().getUsername()))
          throw new Exception("Can't find defaults id " + defaultId);
        if (!defaults.isDeleted()) {
          WorkFlowSession session = sessionLoader.readOnlySession(defaults.getWorkFlow().getId());
          // Soft delete: only the flag is set and persisted, and the record stays in the database.
          defaults.setDeleted(true);
          defaults.update();
          session.info(user, "Reset to report default, old defaults: " +
                  defaults.getId() + ":" + defaults.getUser().getUsername() + " deleted.");
        }
      }
      return new Empty(0);
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Returns the caller's saved default after persisting it. A new record is created only if none
   * exists for this workflow and user.
   */
  @NotNull
  private WorkFlowDefault update(
          WorkFlowSession session, @NotNull WorkFlowParent workFlowParent,
          @NotNull InputFormInputs input,
          User user
  ) {
    WorkFlowDefault inputFormDefaultFromDb = WorkFlowDefault
            .getUserDefault(workFlowParent, user);

    if (inputFormDefaultFromDb == null) {
      inputFormDefaultFromDb = new WorkFlowDefault(workFlowParent, user.getUsername(), user);
    }

    // Values are bound to the current version of the environment given in the input, not to a
    // fixed version.
    final WorkFlow workFlow = workFlowParent.current(input.getEnv());

    // May be null when the version has no input form node. In that case the values carry a null
    // instance id and no node revision is stamped.
    NodeConfiguration<? extends AbstractNodeConfigurationData> inputFormNodeConfig = workFlow.getNodeByProcessorType(
            InputFormProcessor.class, false);

    // A fresh map replaces the old values, so properties missing from this input are dropped. If
    // two inputs share an id, the later one wins.
    inputFormDefaultFromDb.setValues(new HashMap<>());
    for (PropertyInput propertyInput : input.getValues()) {
      NodePropertyValue newValue = NodePropertyValue
              .copyFromInput(
                      propertyInput,
                      inputFormNodeConfig != null ? inputFormNodeConfig.getInstanceId() : null,
                      null, null);

      inputFormDefaultFromDb.getValues().put(
              propertyInput.getId(), newValue
      );
    }
    inputFormDefaultFromDb.getSettings().copyFrom(input.getSettings());
    if (inputFormNodeConfig != null) {
      inputFormDefaultFromDb
              .getSettings()
              .setNodeRevision(inputFormNodeConfig.getRevision());
    }
    // The same save call persists both newly created and existing defaults.
    inputFormDefaultFromDb.save();
    session.info(user, "Saved defaults " + inputFormDefaultFromDb.getId() + ".");
    return inputFormDefaultFromDb;
  }


}
