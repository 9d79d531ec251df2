/*
 * Provides GraphQL mutations that export a workflow to an archive and return a download link,
 * import a stored archive and return the new workflow id, and duplicate a workflow by exporting it
 * and importing that archive again. Each resolver gets the user, runs its permission checks and
 * opens a read-only session for logging. It then builds a WorkflowExport or WorkflowImport with
 * the shared executor and futures, and chains the remaining steps onto the returned stage.
 * Failures before the stage is returned become GraphQLException. Failures inside a continuation
 * are wrapped in RuntimeException and complete the stage exceptionally.
 */
package com.draradex.workflow.graphql.resolvers.mutations;

import com.draradex.core.defines.acts.ActivityAction;
import com.draradex.core.exceptions.FileSecurityPathException;
import com.draradex.core.helpers.NSystem;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.auth.AbstractGraphQLMutationResolver;
import com.draradex.noms.websocket.helpers.ServerHelpers;
import com.draradex.workflow.engine.core.exportimport.WorkflowExport;
import com.draradex.workflow.engine.core.exportimport.WorkflowImport;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.manager.executors.IterationsProcessingContext;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.session.WorkFlowSessionLoader;
import com.draradex.workflow.graphql.models.exportimport.WorkFlowDuplicateInput;
import com.draradex.workflow.graphql.models.exportimport.WorkFlowExportInput;
import com.draradex.workflow.graphql.models.exportimport.WorkFlowImportInput;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.acl.defines.ACLSubject;
import models.system.StoredFile;
import models.users.User;
import models.workflow.builder.WorkFlowParent;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.concurrent.Futures;
import play.libs.concurrent.HttpExecution;

@Singleton
public class ExportImportMutation extends AbstractGraphQLMutationResolver {

  private static final Logger log = LoggerFactory.getLogger(ExportImportMutation.class);

  private final WorkFlowFactory workFlowFactory;
  private final WorkFlowSessionLoader sessionLoader;
  /**
   * Execution context for export and import work. It is wrapped by HttpExecution.fromThread on
   * each request, so async steps carry the calling thread's context.
   */
  final private IterationsProcessingContext ec;
  final private Futures futures;

  @Inject
  public ExportImportMutation(
          @NotNull WorkFlowFactory workFlowFactory,
          IterationsProcessingContext ec,
          Futures futures
  ) {
    this.workFlowFactory = workFlowFactory;
    // The session loader is read from the factory once at construction and shared by all three
    // resolvers.
    this.sessionLoader = workFlowFactory.getSessionLoader();
    this.ec = ec;
    this.futures = futures;
  }

  /**
   * Requires B2DATA_EXPORT on the workflow itself. The export may run for at most five minutes. On
   * completion it records a WORKFLOW_EXPORT activity, logs the archive and elapsed time, and
   * returns a download link for the archive file.
   */
  public CompletionStage<String> workFlowExport(WorkFlowExportInput input, DataFetchingEnvironment environment) {
    try {
      final long startTime = TextHelper.startTime();
      final var user = getUser(environment);
      if (user == null) throw new Exception("No user has been found!");

      WorkFlowParent workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
      assert workFlowParent != null;
      ACLPermissionCheck.permCheck(workFlowParent, user, ACLSubject.B2DATA_EXPORT);

      // The session is opened before the export starts, so the completion callback can log to it
      // without another lookup.
      WorkFlowSession session = sessionLoader.readOnlySession(input.getWorkFlowId());
      // fromThread captures the context of the current request thread, so it has to be called here
      // rather than inside a later callback.
      Executor executor = HttpExecution.fromThread(ec);

      final WorkflowExport exporter = WorkflowExport.builder()
              .executor(executor)
              .futures(futures)
              .workFlowFactory(workFlowFactory)
              .includeHistory(input.isIncludeHistory())
              .iterationsCount(input.getIterationsCount())
              .workFlowId(input.getWorkFlowId())
              .env(input.getEnv())
              .duplicate(false)
              .template(input.isTemplate())
              .user(user)
              .build();

      // thenApplyAsync is given no executor, so the continuation runs on the default async pool
      // rather than on the export executor.
      return exporter.exportAsync(Duration.ofMinutes(5))
              .thenApplyAsync(exportArchive ->  {
                user.addActivity(
                        ActivityAction.WORKFLOW_EXPORT,
                        0, input.getWorkFlowId(), String.valueOf(input.getWorkFlowId())
                );
                session.info(user, "WorkFlow - #{} exported to {} (Took: {}).",
                        input.getWorkFlowId(), exportArchive, TextHelper.endTime(startTime));
                try {
                  // The link is built from the archive's absolute path and its file name.
                  return ServerHelpers.generateDownloadLink(exportArchive.getAbsolutePath(), exportArchive.getName());
                } catch (FileSecurityPathException e) {
                  // The lambda cannot throw a checked exception, so FileSecurityPathException is
                  // rethrown unchecked and fails the returned stage.
                  throw new RuntimeException(e);
                }
              });
    } catch (Exception e) {
      // Only covers errors raised before the stage is returned, such as a missing user or a failed
      // permission check.
      throw new GraphQLException(e);
    }
  }

  /**
   * The permission check is system-wide and is not made against any workflow. The archive comes
   * from a StoredFile looked up by id, and the stage resolves to the id of the imported
   * WorkFlowParent. Import is bounded by five minutes.
   */
  public CompletionStage<Long> workFlowImport(WorkFlowImportInput input, DataFetchingEnvironment environment) {
    try {
      final var user = getUser(environment);
      if (user == null) throw new Exception("No user has been found!");
      ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_IMPORT, false);

      // The archive file path is derived from this record, and the record itself is also handed to
      // the importer.
      StoredFile storedFile = StoredFile.getbyid(input.getArchiveStoredFile());

      Executor executor = HttpExecution.fromThread(ec);
      final WorkflowImport importer = WorkflowImport.builder()
              .workFlowFactory(workFlowFactory)
              .executor(executor)
              .futures(futures)
              .uid(input.getUid())
              .archiveDumpFile(new File(storedFile.getFileFullPath()))
              .storedFile(storedFile)
              .iterationsCount(input.getIterationsCount())
              .includeHistory(input.isIncludeHistory())
              .user(user)
              .build();

      return importer.runAsync(false, Duration.ofMinutes(5))
              .thenApplyAsync(WorkFlowParent::getId);

    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }

  /**
   * Requires B2DATA_MOD on the source workflow plus the system-wide B2DATA_IMPORT permission. The
   * source is exported without history and with duplicate(true). The continuation imports the
   * archive synchronously with no history and zero iterations. It logs a WORKFLOW_DUPLICATE
   * activity and resolves to the copy's id.
   */
  public CompletionStage<Long> workFlowDuplicate(WorkFlowDuplicateInput input, DataFetchingEnvironment environment) {
    try {
      final long startTime = TextHelper.startTime();
      final var user = getUser(environment);
      if (user == null) throw new Exception("No user has been found!");

      WorkFlowParent _workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
      assert _workFlowParent != null;
      ACLPermissionCheck.permCheck(_workFlowParent, user, ACLSubject.B2DATA_MOD);
      ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_IMPORT, false);

      WorkFlowSession session = sessionLoader.readOnlySession(input.getWorkFlowId());

      Executor executor = HttpExecution.fromThread(ec);
      final WorkflowExport exporter = WorkflowExport.builder()
              .executor(executor)
              .futures(futures)
              .workFlowFactory(workFlowFactory)
              .workFlowId(input.getWorkFlowId())
              .env(input.getEnv())
              .user(user)
              .includeHistory(false)
              .duplicate(true)
              .build();
      // Duplicate = export the workflow, then import the archive under a new uid
      return exporter.exportAsync(Duration.ofMinutes(5))
      .thenApplyAsync(exportArchive ->  {
        try {
          // This importer gets no executor or futures, because run is called directly on the
          // continuation's thread instead of runAsync.
          final WorkflowImport importer = WorkflowImport.builder()
                  .uid(NSystem.newUUID(true))
                  .workFlowFactory(workFlowFactory)
                  .archiveDumpFile(exportArchive)
                  .iterationsCount(0)
                  .includeHistory(false)
                  .user(user)
                  .build();
          // Blocks the continuation thread until the import finishes. Any failure is wrapped below
          // and fails the returned stage.
          WorkFlowParent newWorkFlowParent = importer.run(true);

          user.addActivity(
                  ActivityAction.WORKFLOW_DUPLICATE,
                  0, input.getWorkFlowId(), String.valueOf(input.getWorkFlowId())
          );
          // The log names the new workflow's id next to the source id, which is the only place the
          // two are linked here.
          session.info(user, "WorkFlow - #{} duplicated to {} (Took: {}).",
                  input.getWorkFlowId(), newWorkFlowParent.getId(), TextHelper.endTime(startTime));

          return newWorkFlowParent.getId();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (Exception e) {
      throw new GraphQLException(e);
    }
  }


}
