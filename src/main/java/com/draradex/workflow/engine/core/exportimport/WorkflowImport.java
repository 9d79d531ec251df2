/*
 * Imports a workflow package archive. It unzips the archive into a directory keyed by uid and
 * rebuilds the parent workflow with a new code, name, owner and runtime. It then attaches one
 * imported child as the DEV workflow and, when history is requested, recreates the exported
 * execution with its triggers, iterations, log file and storage database. run drives the sequence
 * extractArchive, initExecutionEnabledAndExists, importWorkflow, then the history steps, then an
 * optional sample deployment. importDir, processorNameMapping and executionEnv are filled in by
 * run's early steps and read by the later ones, so the private steps only work when called from
 * run.
 */
package com.draradex.workflow.engine.core.exportimport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.core.helpers.TextHelper;
import com.draradex.core.helpers.ZipHelper;
import com.draradex.core.logger.LogEntity;
import com.draradex.core.logger.LogLevel;
import com.draradex.core.logger.NewFileLogger;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeStoredFile;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.SchemaObject;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.graphql.models.deplyment.WorkFlowDeployInput;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import models.acl.ACLContainer;
import models.system.StoredFile;
import models.system.db.DBConnection;
import models.system.db.DBSchema;
import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.builder.labels.WorkFlowLabelItem;
import models.workflow.builder.runtime.DeploymentType;
import models.workflow.builder.runtime.WorkFlowRuntime;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.WorkFlowExecutionStatus;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;

import play.libs.concurrent.Futures;

/**
 * Instances come only from the Lombok builder; the final fields are the import options, while the
 * non-final fields below are working state filled in during run.
 */
@Slf4j
@Builder
public class WorkflowImport {

  private final WorkFlowFactory workFlowFactory;
  private final Executor executor;
  private final Futures futures;
  /**
   * Names both the extraction directory and the per-import log file, so two imports sharing a uid
   * would overwrite each other's extracted files.
   */
  private final String uid;
  private final File archiveDumpFile;
  /**
   * When set, the stored file is deleted once an import completes without throwing; a failed
   * import leaves it in place.
   */
  private final StoredFile storedFile;
  /**
   * Extra label ids that are merged with the labels carried in the exported workflow.
   */
  private final Set<String> labels;
  /**
   * Requires the package to contain an execution file; initExecutionEnabledAndExists throws
   * otherwise.
   */
  private final boolean includeHistory;
  private final int iterationsCount;
  /**
   * Gives the workflow a " (Sample)" suffix when no explicit name or duplicate applies, and
   * triggers an automatic LOCAL deployment after import.
   */
  private final boolean sample;
  /**
   * In templates, the creation dates of the parent and child are set to the import time and the
   * DEV log level is reset to INFO.
   */
  private final boolean template;
  /**
   * code and name, when non-null, override the exported values without any availability check.
   */
  private final String code;
  private final String name;

  private final User user;

  /**
   * Created lazily by getSession for the first parent passed in; later calls reuse it whatever
   * parent they pass.
   */
  private WorkFlowSession _session;
  /**
   * Set by extractArchive and then used to resolve every package file path.
   */
  private String importDir;
  /**
   * Stays null unless includeHistory is true; importWorkflow reads it only behind an
   * includeHistory check.
   */
  private WorkFlowEnvironment executionEnv;
  /**
   * Rebuilt at the start of each run and used to rewrite node type ids in workflow JSON and in
   * imported execution nodes.
   */
  private ProcessorNameMapping processorNameMapping;

  /**
   * Imports a template package synchronously, with template mode on, no history, and a random
   * five-character uid. No executor or futures are set, so only run can be used on this importer.
   * No storedFile is set, so nothing is deleted afterwards.
   */
  public static WorkFlowParent createFromTemplate(
      WorkFlowFactory workFlowFactory,
      User user,
      File templatePackage,
      String code,
      String name,
      Set<String> labels,
      boolean sample
  ) throws Exception {
    final WorkflowImport importer = WorkflowImport.builder()
        .workFlowFactory(workFlowFactory)
        .uid(NSystem.getRandomIdentifier(5))
        .archiveDumpFile(templatePackage)
        .iterationsCount(0)
        .includeHistory(false)
        .sample(sample)
        .template(true)
        .labels(labels)
        .code(code)
        .name(name)
        .user(user)
        .build();

    return importer.run(false);
  }

  /**
   * Runs the import on the configured executor. Checked exceptions are wrapped in RuntimeException
   * so the stage completes exceptionally, and futures.timeout fails the stage if it does not
   * finish within timeOut.
   */
  public CompletionStage<WorkFlowParent> runAsync(boolean duplicate, Duration timeOut) {
    return futures.timeout(CompletableFuture.supplyAsync(() -> {
      try {
        return run(duplicate);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executor), timeOut);
  }

  /**
   * Caches the session on first use, so the workflow id it is bound to is the one seen at that
   * first call.
   */
  private WorkFlowSession getSession(WorkFlowParent workFlowParent) {
    if (_session == null) {
      _session = new WorkFlowSession(workFlowFactory, workFlowParent.getId());
    }
    return _session;
  }

  /**
   * Reads the environment the execution was exported from, out of the "/env" property of the
   * execution file. importWorkflow uses it to decide whether the PROD workflow must be imported to
   * match the execution.
   */
  private void initExecutionEnabledAndExists() throws IOException {
    if (includeHistory) {
      final File executionJsonFile = new File(ExportImportDefines.getExecutionFile(importDir));
      if (!executionJsonFile.exists())
        throw new RuntimeException("Cannot import history from the imported package "
            + archiveDumpFile
            + " seems like it was exported without data. Please export it again with data, "
            + "if you wish the data to be imported.");
      executionEnv = ExportHelper.readPropertyFromFile(executionJsonFile, "/env", WorkFlowEnvironment.class);
      logger().info("Importing history for workflow with execution file {} with env: {}", executionJsonFile,
          executionEnv);
    }
  }

  /**
   * The order matters: the archive must be extracted before any file is read. The parent must be
   * saved before the execution is bound to it. The execution must exist before iterations and the
   * database can be restored into it.
   */
  public WorkFlowParent run(boolean duplicate) throws Exception {
    try {
      final long startTime = TextHelper.startTime();

      // Built here so that both the workflow JSON migration and the iteration node migration use
      // the same mapping instance.
      processorNameMapping = new ProcessorNameMapping(logger());

      extractArchive();

      initExecutionEnabledAndExists();

      WorkFlowParent workFlowParent = importWorkFlow(duplicate);

      if (includeHistory) {
        try {
          // A null execution means the execution file held nothing importable, so iterations, the
          // runtime link and the database restore are all skipped.
          WorkFlowExecution execution = importExecution(workFlowParent);
          if (execution != null) {
            importIterations(execution);
            // Makes the imported execution the runtime's dev execution; both the runtime and the
            // parent are then persisted.
            workFlowParent.getRuntime().setDevExecution(execution);
            workFlowParent.getRuntime().update();
            workFlowParent.update();

            // importing resource
            restoreDb(execution);
          }
        } catch (Exception e) {
          logger().error("Failed while importing execution");
          throw e;
        }
      }

      // Sample imports are deployed locally right away as a new, auto-started execution added to
      // reports. This uses the shared session created during workflow import.
      if (sample) {
        WorkFlowDeployInput input = WorkFlowDeployInput.builder()
            .workFlowId(workFlowParent.getId())
            .type(DeploymentType.LOCAL)
            .newExecution(true)
            .autoStart(true)
            .addToReports(true)
            .menuId(null)
            .comments("Deployed automatically from importing sample")
            .build();

        logger().info("Deploying workflow with input {} ...", input);

        var pair = workFlowFactory.getDeployService().deploy(user, workFlowParent, getSession(workFlowParent), input);
        logger().info("Finished Deploying workflow deployment {}.", pair.getSecond());
      }

      if (storedFile != null) {
        storedFile.deleteFile();
        logger().info("Deleting stored file {} after the importing has finished.", storedFile);
      }

      logger().info("WorkFlow - #{} imported from archive {} (Took: {}).",
          workFlowParent.getId(), archiveDumpFile.getAbsolutePath(), TextHelper.endTime(startTime));
      return workFlowParent;
    } catch (Exception e) {
      // Any failure is logged to the class logger and rethrown unchanged to the caller, or wrapped
      // by runAsync.
      log.error("Failed while exporting {}", archiveDumpFile.getAbsolutePath(), e);
      throw e;
    } finally {
      // The finally block closes the per-import file logger on both success and failure; logger()
      // falls back to the class logger once it is closed.
      log.info("Closing logger {}", buildLogEntry());
      NewFileLogger.closeLogger(buildLogEntry());
    }
  }

  /**
   * Restores the exported execution database from the package directory into the path of the newly
   * created execution.
   */
  private void restoreDb(@NotNull WorkFlowExecution execution) throws RocksDBException, IOException {
    final String restoreFromPath = ExportImportDefines.getExecutionDbFile(importDir);
    ExecutionStorage.restoreFrom(restoreFromPath, execution.getDbPath(), logger());
  }

  /**
   * Clears any directory left by an earlier import with the same uid, verifies that the archive
   * exists, and unzips it. The final directory check makes the method fail if unzipping did not
   * leave an import directory behind.
   */
  private void extractArchive() throws Exception {

    final String archiveFullPath = archiveDumpFile.getAbsolutePath();
    importDir = ExportImportDefines.getWorkFlowImportsDir(uid);

    final Path checkDir = Paths.get(importDir);
    if (Files.isDirectory(checkDir)) {
      FileHelper.deleteDirectory(new File(importDir), true);
      logger().info("Deleted existing import dir: " + importDir);
    }

    if (!new File(archiveFullPath).exists()) {
      throw new Exception("Failed to find file: " + archiveFullPath);
    }

    FileHelper.createDir(importDir);
    logger().info("Extracting package files to: " + importDir + " ...");
    ZipHelper.unzip(archiveFullPath, importDir);
    logger().info("Finished Unzipping archive to: " + importDir);
    logger().info("Importing from dir: " + importDir);

    final Path dir = Paths.get(importDir);
    if (!Files.isDirectory(dir)) {
      throw new Exception("Can't find extracted dir: " + importDir);
    }
  }

  /**
   * Removes parenthesised text starting with "(C" and tries the bare name first, then numbered
   * copies. For example, "Orders (Copy 1)" becomes "Orders". If that is taken it tries "Orders
   * (Copy 1)", then "Orders (Copy 2)", until is_name_available accepts one.
   */
  private String generateCopyName(@NotNull String name) {
    int index = 1;
    String stripped = name.replaceAll("\\(C.*?\\)", "").trim();
    String newName = stripped;
    while (!WorkFlowParent.is_name_available(newName)) {
      newName = stripped + " (Copy " + index + ")";
      index++;
    }
    return newName;
  }

  /**
   * Always suffixes the name, first as " (Imported)" and then as numbered variants. For example,
   * "Orders" tries "Orders (Imported)", then "Orders (Imported 1)", "Orders (Imported 2)" and so
   * on.
   */
  private String generateImportName(@NotNull String name) {
    int index = 1;
    String stripped = name.replaceAll("(.*?)", "").trim();
    String newName = stripped + " (Imported)";
    while (!WorkFlowParent.is_name_available(newName)) {
      newName = stripped + " (Imported " + index + ")";
      index++;
    }
    return newName;
  }

  /**
   * Recreates the parent from the package's workflow JSON and then imports exactly one child
   * workflow into its DEV slot. Throws IOException when the JSON cannot be read into a parent.
   */
  @NotNull
  private WorkFlowParent importWorkFlow(boolean duplicate) throws IOException {
    final String workFlowJsonFile = ExportImportDefines.getWorkFlowFile(importDir);
    logger().info("Importing file: {} ...", workFlowJsonFile);

    WorkFlowParent workFlowParent = ExportHelper.importObject(workFlowJsonFile, WorkFlowParent.class);
    if (workFlowParent != null) {

      // Copied into a new set so the builder's label set is never modified; a null option counts
      // as no extra labels.
      final Set<String> labels = new HashSet<>(this.labels != null ? this.labels : Set.of());

      // copy all labels from export
      for (final WorkFlowLabelItem label : workFlowParent.getLabels())
        labels.add(label.getLabel().getId());

      // Clears the exported id before save so the parent is stored under a new id rather than the
      // exported one.
      workFlowParent.setId(0L);

      if (this.code != null) {
        workFlowParent.setCode(this.code);
      } else {
        String code = workFlowParent.getCode();
        // The exported code is kept when it is still free; otherwise a new six-character sequence
        // code is generated.
        if (!WorkFlowParent.is_id_available(code)) {
          code = WorkFlowParent.generateSequenceCode(6);
        }
        workFlowParent.setCode(code);
      }

      // Name precedence is: explicit name, then copy naming for duplicates, then the sample
      // suffix, then import naming. Only the last case also adds the "imported" label.
      if (this.name != null) {
        workFlowParent.setName(this.name);
      } else if (duplicate) {
        workFlowParent.setName(generateCopyName(workFlowParent.getName()));
      } else if (sample) {
        workFlowParent.setName(workFlowParent.getName() + " (Sample)");
      } else {
        labels.add("imported");
        workFlowParent.setName(generateImportName(workFlowParent.getName()));
      }

      // Captured before save so that plain imports can restore the exported creation date
      // afterwards.
      final Instant originalCreated = workFlowParent.getCreated();

      workFlowParent.setUpdatedBy(user);
      workFlowParent.setCreatedBy(user);
      workFlowParent.setAcl(ACLContainer.getSystemDefault());
      // Children, labels and assets from the export are dropped before saving. Labels are
      // reapplied by id below, and a single child is attached through importWorkflowEnv.
      workFlowParent.setChildren(new ArrayList<>());
      workFlowParent.setLabels(new ArrayList<>());
      workFlowParent.setAssets(new ArrayList<>());
      workFlowParent.save();

      //Run time Creation
      final WorkFlowRuntime runTime = WorkFlowRuntime.create(workFlowParent, user);
      workFlowParent.setRuntime(runTime);

      if (this.template || duplicate)
        workFlowParent.setCreated(Instant.now());
      else
        workFlowParent.setCreated(originalCreated);

      if (!labels.isEmpty())
        workFlowParent.updateLabels(logger(), labels, false, false);

      workFlowParent.update();

      // update schemas and stored files
      final HashMap<Long, Long> importedStoredFilesMap = new HashMap<>();
      String workFlowEnvJsonFile = ExportImportDefines.getWorkFlowEnvFile(importDir, WorkFlowEnvironment.DEV);
      // Without a per-environment DEV file, the package uses the older layout, where all children
      // sit in the "/children" array of the workflow JSON.
      if (!new File(workFlowEnvJsonFile).exists()) {

        // Old file, earlier before we had multiple envs in workflow
        final List<WorkFlow> workFlowsList = importWorkflowsObjects(workFlowJsonFile, "/children");
        if (workFlowsList.isEmpty()) {
          throw new IOException("Failed to import workflow, the workflows list is empty!");
        }
        // Takes the first child that is not PROD, deleted or a REVISION, then stops. If none
        // qualifies, the parent is left without an imported child and no error is raised.
        for (final WorkFlow workFlow : workFlowsList) {

          if (workFlow.getEnv().equals(WorkFlowEnvironment.PROD)) {
            logger().info("- Skipping {} it's a production", workFlow.getId());
            continue;
          }
          if (workFlow.isDeleted()) {
            logger().info("- Skipping {}:{} it's a deleted", workFlow.getId(), workFlow.getEnv());
            continue;
          }
          if (workFlow.getEnv().equals(WorkFlowEnvironment.REVISION)) {
            logger().info("- Skipping {} it's a revision {}", workFlow.getId(), workFlow.getRevision());
            continue;
          }

          logger().info("- Importing {}:{} ...", workFlow.getId(), workFlow.getEnv());

          importWorkflowEnv(duplicate, importedStoredFilesMap, workFlowParent, workFlow);
          break;

        }
      } else {

        // If the exported execution ran on PROD, the PROD definition is imported so the workflow
        // matches the execution's data. importWorkflowEnv still stores it as DEV.
        if (includeHistory && executionEnv.equals(WorkFlowEnvironment.PROD)) {
          // since execution is exported and the execution is a PROD
          // we must import the PROD workflow.
          workFlowEnvJsonFile = ExportImportDefines.getWorkFlowEnvFile(importDir, WorkFlowEnvironment.PROD);
          logger().info("- Importing {} switched to PROD because of the execution exported is from PROD.",
              workFlowEnvJsonFile);
        } else
          logger().info("- Importing {} ...", workFlowEnvJsonFile);

        WorkFlow workFlow = importWorkflowObject(workFlowEnvJsonFile);
        // A null result from the migrated JSON is skipped silently, leaving the runtime's existing
        // DEV workflow in place.
        if (workFlow != null) {
          importWorkflowEnv(duplicate, importedStoredFilesMap, workFlowParent, workFlow);
        }

      }

      // Reloads the parent so the returned object reflects the runtime and child changes saved
      // above.
      workFlowParent.refresh();

      return workFlowParent;
    } else {
      throw new IOException("Failed to import workflow json");
    }
  }

  /**
   * Turns an exported child into a new, undeployed DEV workflow owned by the importing user. Saves
   * it, swaps it into the runtime in place of the runtime's current DEV workflow, and deletes the
   * one it replaced.
   */
  private void importWorkflowEnv(
      boolean duplicate, HashMap<Long, Long> importedStoredFilesMap,
      WorkFlowParent workFlowParent,
      @NotNull WorkFlow workFlow) {

    final Instant originalWfCreated = workFlow.getCreated();
    workFlow.setId(0L);
    workFlow.setParent(workFlowParent);
    workFlow.setEnv(WorkFlowEnvironment.DEV);
    workFlow.setUpdatedBy(user);
    workFlow.setCreatedBy(user);
    workFlow.setStatus(null);
    workFlow.setDeployed(false);

    // Migrate config file, if needed
    if (workFlow.getOldData() != null) {
      if (workFlow.getConfigs() == null) workFlow.setConfigs(new WorkFlowConfigs());
      workFlow.updateConfigs(WorkFlowEnvironment.DEV, workFlow.getOldData(), null);
      workFlow.setOldData(null);
      logger().warn("This workflow {} has an old configs we migrate them now.", workFlow.getId());
    }

    if (template)
      //in templates reset the logging level to INFO
      workFlow.getConfigs().updateLogLevel(WorkFlowEnvironment.DEV, LogLevel.INFO);

    // Only non-duplicate imports remap stored files and DB schemas; duplicates keep the node
    // references exactly as exported.
    if (!duplicate) importInternalModels(importedStoredFilesMap, workFlow);

    // Saved before the runtime update so the runtime points at a persisted workflow.
    workFlow.save();

    // the runtime's current dev workflow, replaced by the imported one below
    final WorkFlow previousDev = workFlowParent.getRuntime().getDevWorkFlow();

    // import workflow child and update it in runtime
    workFlowParent.getRuntime().updateWorkFlow(WorkFlowEnvironment.DEV, workFlow);
    workFlowParent.getRuntime()
        .setDeployed(false);
    workFlowParent.getRuntime().save();

    logger().info("- Storing workflow {} in runtime {}", workFlow.getId(), workFlowParent.getRuntime().getId());

    // The replaced workflow is deleted only after the runtime has been saved with the new one.
    previousDev.delete();
    logger().info("- Deleting previous workflow {} in runtime {}", previousDev.getId(), workFlowParent.getRuntime().getId());

    // Builds the workflow's assets through the shared session before the final update.
    workFlow.updateAssets(getSession(workFlowParent), user);
    //If template uses the importing date
    if (template || duplicate)
      workFlow.setCreated(Instant.now());
    else
      workFlow.setCreated(originalWfCreated); // keeps original date

    workFlow.update();
    logger().info("- Imported Workflow {} child {}", workFlowParent.getId(), workFlow.getId());
  }

  // Migrating Files inside the workflow resource or DB Schemas
  private void importInternalModels(HashMap<Long, Long> importedStoredFilesMap, @NotNull WorkFlow workFlow) {
    int totalFiles = 0;
    final String importFilesDir = ExportImportDefines.getWorkFlowStoredFilesDir(importDir);
    logger().info("Importing special objects for workflow: {}", workFlow.getId());

    final List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes = workFlow.getNodes();
    for (final NodeConfiguration<? extends AbstractNodeConfigurationData> node : nodes) {
      final AbstractNodeConfigurationData dataModel = node.getData();
      Field[] allFields = dataModel.getClass().getDeclaredFields();
      for (final Field field : allFields) {

        // --START OF STORED FILE
        if (field.getType().equals(NodeStoredFile.class)) {
          try {
            migrateStoredFile(importedStoredFilesMap, importFilesDir, dataModel, field);
            ++totalFiles;
          } catch (Exception e) {
            logger().error("Failed while importing file from field {}", field, e);
          }
        }

        // --END
        // --START OF DB SCHEMA
        else if (field.getType().equals(SchemaObject.class)) {
          try {
            migrateDbSchemaId(dataModel, field);
          } catch (Exception e) {
            logger().error("Failed while exporting file {}", field, e);
          }
        }
        // --END
      }
    }
    logger().info("Finished Importing stored files for workflow: {}, Total: {}", workFlow.getId(), totalFiles);
  }

  /**
   * The first time an exported file id is seen, the file is created from the package and the
   * mapping is recorded. Later references reuse it. For example, two nodes pointing at exported
   * file 42: the first creates a new file, say 97, and records 42→97; the second just sets 97. The
   * updated object is written back through the field's setter.
   */
  private void migrateStoredFile(
      @NotNull HashMap<Long, Long> importedStoredFilesMap,
      String importFilesDir, AbstractNodeConfigurationData dataModel, Field field) throws Exception {

    NodeStoredFile nodeFile = (NodeStoredFile) ExportImportDefines.callGetter(logger(), dataModel, field);

    if (nodeFile != null) {
      if (!importedStoredFilesMap.containsKey(nodeFile.getId())) {
        StoredFile newlyCratedStoredFile = StoredFile.importFile(importFilesDir, nodeFile.getId());

        long importedStoredFileId = newlyCratedStoredFile.getId();
        importedStoredFilesMap.put(nodeFile.getId(), importedStoredFileId);

        nodeFile.setId(importedStoredFileId);
      } else {
        nodeFile.setId(importedStoredFilesMap.get(nodeFile.getId()));
        logger().info("File already imported using the same imported {}",
            nodeFile);
      }

      ExportImportDefines.callSetter(logger(), dataModel, field, nodeFile);
      nodeFile = (NodeStoredFile) ExportImportDefines.callGetter(logger(), dataModel, field);

      logger().info("Imported file {}", nodeFile);
    } else {
      logger().info("No file to import for field {} is null", field);
    }
  }

  //If not existing, import with ID 0 to create new or link if exists already
  private void migrateDbSchemaId(AbstractNodeConfigurationData dataModel, Field field) throws Exception {
    SchemaObject schemaObject = (SchemaObject) ExportImportDefines.callGetter(logger(), dataModel, field);

    if (schemaObject != null) {
      logger().info("Importing this DB schema {} ...", schemaObject);
      if (schemaObject.getName().startsWith("sample_")) {
        final DBConnection sampleDb = DBConnection.getSampleDatabase();
        boolean foundSchema = false;
        for (DBSchema dbSchema : sampleDb.getSchemas()) {
          if (!dbSchema.isDeleted() &&
              dbSchema.getName().equals(schemaObject.getName())) {
            schemaObject.setId(dbSchema.getId());
            schemaObject.setName(dbSchema.getName());
            ExportImportDefines.callSetter(logger(), dataModel, field, schemaObject);
            schemaObject = (SchemaObject) ExportImportDefines.callGetter(logger(), dataModel, field);
            logger().info("Migrated the DB Schema {}", schemaObject);
            foundSchema = true;
            break;
          }
        }
        if (!foundSchema) {
          throw new Exception("No sample db schema " + schemaObject.getName() + " found in Sample db " + sampleDb.getName());
        }
      } else {
        //This value because we know that we will not be exceeding this value so we cannot find it in db.
        schemaObject.setId(0);
        ExportImportDefines.callSetter(logger(), dataModel, field, schemaObject);
        schemaObject = (SchemaObject) ExportImportDefines.callGetter(logger(), dataModel, field);
        logger().info("We inserted the schema {}, as 0 to be able to set it", schemaObject);
      }
    }
  }

  /**
   * Recreates the exported execution under a new id bound to the new parent, and always stores it
   * as DEV. It is unpaused and saved as OFFLINE, and its log file and triggers are copied in.
   * Returns null when the execution JSON yields nothing.
   */
  @Nullable
  private WorkFlowExecution importExecution(WorkFlowParent workFlowParent) throws IOException {

    final String executionJsonFile = ExportImportDefines.getExecutionFile(importDir);
    logger().info("Importing file: {} ...", executionJsonFile);

    WorkFlowExecution execution = ExportHelper.importObject(executionJsonFile, WorkFlowExecution.class);
    if (execution != null) {

      if (execution.isProd()) {
        logger().warn("The execution exported is a production, changing it to dev");
        execution.setEnv(WorkFlowEnvironment.DEV);
      }

      // Read before saveNew, then written back after the log copy, so the imported execution keeps
      // its exported creation date.
      final Instant originalCreated = execution.getCreated();

      final String executionID = WorkFlowExecution.generateExecutionId(workFlowParent, execution.getEnv());
      execution.setId(executionID);
      execution.setWorkFlow(workFlowParent);
      execution.getData().setPaused(false);
      execution.setStatus(WorkFlowExecutionStatus.OFFLINE);
      execution.setCreatedBy(user);
      execution.setStartedBy(user);
      execution.saveNew();
      logger().info("- New execution: {} created.", execution);

      // Importing LOG file...
      final String archivedLogFilePath = ExportImportDefines.getExecutionLogFile(importDir),
          logFileNewPath = execution.getLogFile();

      logger().info("- Copying log file from {}, to {} directory ...", archivedLogFilePath, logFileNewPath);
      FileHelper.copyFile(new File(archivedLogFilePath), new File(logFileNewPath));

      execution.setCreated(originalCreated);
      execution.update();

      // ----- Importing triggers.
      final String triggersListFile = ExportImportDefines.getTriggersListFile(importDir);
      List<WorkFlowExecutionTrigger> triggers;
      // Triggers come from a separate list file when the package has one; otherwise they are read
      // from the "/triggers" array inside the execution JSON.
      if (new File(triggersListFile).exists()) {
        triggers = ExportHelper.importObjects(triggersListFile, WorkFlowExecutionTrigger.class);
      } else {
        logger().info("The triggers list file {} does not exist, reading from the execution json file {} ...", triggersListFile, executionJsonFile);
        triggers = ExportHelper.importObjects(executionJsonFile, "/triggers", WorkFlowExecutionTrigger.class);
      }
      for (final WorkFlowExecutionTrigger trigger : triggers) {

        // Each trigger receives a new id under the new execution. Its working directory is copied
        // from the package directory named by its process id.
        final String tId = WorkFlowExecutionTrigger.generateTriggerId(execution);
        trigger.setId(tId);
        trigger.setExecution(execution);
        trigger.save();

        final String triggerSrcDir = ExportImportDefines.getTriggerWorkingDir(importDir, trigger.getProcessId()),
            destinationDir = trigger.getWorkingDir();

        try {
          logger().debug("- Copying trigger {} files from {}, to {} directory ...",
              trigger.getId(), triggerSrcDir, destinationDir);
          FileHelper.copyDirectory(new File(triggerSrcDir), new File(destinationDir), true);
          logger().info("- Importing trigger: {}:{} finished.",
              trigger.getId(), trigger.getProcessId());
        } catch (Exception e) {
          // A copy failure leaves the trigger saved but without its files; the loop continues with
          // the next trigger.
          logger().error("- Failed while copying trigger folder from {} to {}",
              triggerSrcDir, destinationDir, e);
        }
      }
      logger().info("- Imported {} triggers from JSON file: {}", triggers.size(), triggersListFile);
      logger().info("Importing Execution file: {}, new Execution Id: {}.", executionJsonFile, execution.getId());

      return execution;
    }
    return null;
  }

  /**
   * Iteration files are processed concurrently with a parallel stream, so this logger, the mapping
   * and the user are shared across threads. A failure in one file is logged and does not stop the
   * others.
   */
  private void importIterations(WorkFlowExecution execution) {

    final List<String> iterationsJsonFiles = ExportImportDefines.getIterationsFiles(importDir);
    if (iterationsJsonFiles.isEmpty()) {
      logger().warn("No iterations to import from directory: {}", importDir);
      return;
    }

    iterationsJsonFiles.parallelStream().forEach((String iterationJsonFile) -> {
      try {
        final String iterationFileFullPath = FileHelper.combine(importDir, iterationJsonFile);
        logger().info("Importing file: {} ...", iterationFileFullPath);
        final WorkFlowExecutionIteration iteration = ExportHelper.importObject(
            iterationFileFullPath,
            WorkFlowExecutionIteration.class);

        if (iteration != null) {
          final List<WorkFlowExecutionNode> nodes = iteration.getNodes();

          boolean newIdGenerated = false;
          final String oldIterationId = iteration.getId();
          // Ids are kept unless an iteration with the same id already exists. In that case both
          // the iteration and all of its nodes receive new sequence ids.
          if (WorkFlowExecutionIteration.getById(oldIterationId, true) != null) {
            iteration.setId(SequenceGeneratorLong.nextIdString());
            logger().info("Iteration id {} already exists generated a newer one {}",
                oldIterationId, iteration.getId());
            newIdGenerated = true;
          }

          final Instant originalCreated = iteration.getCreated();

          iteration.setParent(execution);
          // Nodes are detached before the iteration is saved, then saved one by one below with
          // their parent set.
          iteration.setNodes(new ArrayList<>());
          iteration.setExecutedBy(user);
          iteration.save();

          // A second save restores the exported creation date after the first save.
          iteration.setCreated(originalCreated);
          iteration.save();

          for (WorkFlowExecutionNode node : nodes) {
            if (newIdGenerated) node.setId(SequenceGeneratorLong.nextIdString());

            // Rewrites each node's processor type through the mapping so that exported type ids
            // match current ones.
            node.setProcessType(
                processorNameMapping.getCurrentNodeTypeId(node.getProcessType())
            );

            node.setParent(iteration);
            node.save();

          }

          // The source directory is chosen by the iteration number and the destination by the
          // saved iteration; a copy failure is logged and the iteration stays imported.
          final String iterationSrcDir = ExportImportDefines.getIterationWorkingDir(importDir,
              iteration.getIteration()),
              destinationDir = iteration.getWorkingDir();

          try {
            logger().debug("Copying iteration {} files from {}, to {} directory ...",
                iteration.getId(), iterationSrcDir, destinationDir);
            FileHelper.copyDirectory(new File(iterationSrcDir), new File(destinationDir), true);
            logger().info("Importing file: {}, into iteration {}.",
                iterationFileFullPath, iteration.getIteration());
          } catch (Exception e) {
            logger().error("Failed while copying folder from {} to {}", iterationSrcDir, destinationDir, e);
          }

        }
      } catch (Exception e) {
        logger().error("Failed while importing iteration file: {}", iterationJsonFile, e);
      }
    });
  }

  /**
   * Reads and parses a single workflow JSON file and passes it through the same node and
   * connection migration used for the legacy children array.
   */
  public WorkFlow importWorkflowObject(String jsonFullPath) throws IOException {
    @NotNull final String jsonString = FileHelper.readFile(jsonFullPath);
    JsonNode workFlowJson = JsonHelper.parse(jsonString);
    return importMigrateWorkflowObject(workFlowJson);
  }

  /**
   * Replaces the "nodes" and "connections" values only when the mapping returns a non-null result,
   * then binds the updated tree to WorkFlow. The cast requires the workflow JSON to be an object.
   */
  private WorkFlow importMigrateWorkflowObject(@NotNull JsonNode workflowJson) throws IOException {

    JsonNode nodeJson = processorNameMapping.migrateNodes(
        workflowJson.get("nodes"));
    if (nodeJson != null) ((ObjectNode) workflowJson).set("nodes", nodeJson);

    JsonNode connectionsJson = processorNameMapping.migrateConnections(
        workflowJson.get("connections"));
    if (connectionsJson != null) ((ObjectNode) workflowJson).set("connections", connectionsJson);

    return ExportHelper.mapper.readValue(workflowJson.toString(), WorkFlow.class);
  }

  /**
   * Reads the value at the JSON pointer path. Anything other than an array, including a path that
   * is missing, throws RuntimeException.
   */
  @NotNull
  public List<WorkFlow> importWorkflowsObjects(String jsonFullPath, String path) throws IOException {

    final JsonNode jsonObject = ExportHelper.mapper.readTree(new File(jsonFullPath));
    final JsonNode jsonNode = jsonObject.at(path);

    if (!jsonNode.isArray())
      throw new RuntimeException("Expected array of workflows, got " + jsonNode);

    List<WorkFlow> workFlows = new ArrayList<>();

    for (JsonNode workFlowJson : jsonNode) {
      workFlows.add(importMigrateWorkflowObject(workFlowJson));
    }

    return workFlows;
  }

  /**
   * A new entry is built on every call from the uid alone; it is used both to look up the
   * per-import file logger and to close it.
   */
  private LogEntity buildLogEntry() {
    return LogEntity.builder()
        .name("Import-" + uid)
        .filePath(ExportImportDefines.getImportLogFile(uid))
        .build();
  }

  /**
   * Returns the per-import file logger when the lookup succeeds, and falls back to the class
   * logger when the lookup throws.
   */
  public Logger logger() {
    try {
      return (Logger) NewFileLogger.openLogs.get(buildLogEntry());
    } catch (Exception e) {
      return log;
    }
  }

}
