/*
 * Builds the file and directory paths used for workflow export, import and execution data, each
 * derived from the workflow directory that FileHelper supplies or from a directory passed in. Most
 * methods only join names and create nothing on disk. It also lists iteration files inside a
 * directory and calls a field's bean getter or setter through reflection.
 */
package com.draradex.workflow.engine.core.exportimport;

import com.draradex.core.helpers.FileHelper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import models.workflow.builder.WorkFlowEnvironment;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class ExportImportDefines {

  /**
   * Used as the leading part of export archive names built in getExportArchiveFile.
   */
  public static final String RUN_DUMP_FILE_PREFIX = "B2Data-";
  public static final String WORKFLOW_JSON = "workflow.json";
  public static final String WORKFLOW_DEV_JSON = "workflow-dev.json";
  public static final String WORKFLOW_PROD_JSON = "workflow-prod.json";

  public static final String STORED_FILES_DIR = "files";

  /**
   * Shared by iteration JSON file names and iteration working directories, and used to spot
   * iteration files when listing.
   */
  public static final String ITERATION_FILE_PREFIX = "iteration_";
  public static final String TRIGGER_FILE_PREFIX = "trigger_";

  @NotNull
  public static String getWorkFlowExportDir() {
    return FileHelper.getWorkFlowDir() + File.separator + "exports";
  }
  @NotNull
  public static String getWorkFlowImportsDir() {
    return FileHelper.getWorkFlowDir() + File.separator + "imports";
  }
  /**
   * For workFlowId 7 this gives the exports dir plus workflow_7; a null id becomes workflow_null
   * through string concatenation.
   */
  public static String getWorkFlowExportDir(Long workFlowId) {
    return getWorkFlowExportDir() + File.separator + "workflow_" + workFlowId;
  }
  /**
   * The uid is joined as given, so for uid abc the result ends in import_abc.
   */
  public static String getWorkFlowImportsDir(String uid) {
    return getWorkFlowImportsDir() + File.separator + "import_" + uid;
  }
  @NotNull
  public static String getExportLogFile(Long workFlowId) {
    return FileHelper.combine(getWorkFlowExportDir(workFlowId), "export.log");
  }
  @NotNull
  public static String getImportLogFile(String uid) {
    return FileHelper.combine(getWorkFlowImportsDir(uid), "import.log");
  }

  /**
   * The archive sits directly in the exports dir, not the per-workflow subdir; for id 7 the name
   * is B2Data-7_ followed by the cleaned workflow name and .zip.
   */
  @NotNull
  public static String getExportArchiveFile(Long workFlowId, String workFlowName) {
    String workFlowNameCleaned = FileHelper.cleanFileName(workFlowName);
    String packageName = RUN_DUMP_FILE_PREFIX + workFlowId + "_" + workFlowNameCleaned + ".zip";
    return FileHelper.combine(getWorkFlowExportDir(), packageName);
  }

  /**
   * Named from the workflow name alone, so two workflows whose cleaned names match share one path.
   */
  @NotNull
  public static String getExportAsTemplate(String workFlowName) {
    String packageName = FileHelper.cleanFileName(workFlowName) + ".zip";
    return FileHelper.combine(getWorkFlowExportDir(), packageName);
  }

  @NotNull
  public static String getWorkFlowFile(String dir) {
    return FileHelper.combine(dir, WORKFLOW_JSON);
  }
  @NotNull
  public static String getWorkFlowEnvFile(String dir, @NotNull WorkFlowEnvironment env) {
    // Every environment other than DEV maps to workflow-prod.json; a null env throws
    // NullPointerException here.
    if (env.equals(WorkFlowEnvironment.DEV))
      return FileHelper.combine(dir, WORKFLOW_DEV_JSON);
    return FileHelper.combine(dir, WORKFLOW_PROD_JSON);
  }

  @NotNull
  public static String getWorkFlowStoredFilesDir(String dir) {
    return FileHelper.combine(dir, STORED_FILES_DIR);
  }
  @NotNull
  public static String getExecutionDir(String dir) {
    return FileHelper.combine(dir, "execution");
  }
  @NotNull
  public static String getExecutionDbFile(String dir) {
    // Execution data lives under dir/execution, with the db path and main.log placed beside the
    // iteration and trigger working dirs.
    return FileHelper.combine(getExecutionDir(dir), "db");
  }
  @NotNull
  public static String getExecutionLogFile(String dir) {
    return FileHelper.combine(getExecutionDir(dir), "main.log");
  }
  @NotNull
  public static String getExecutionFile(String dir) {
    return FileHelper.combine(dir, "execution.json");
  }
  @NotNull
  public static String getIterationFile(String dir, String iterationId) {
    // An iterationId of 3 gives iteration_3.json in dir, not inside the execution subdir.
    return FileHelper.combine(dir, ITERATION_FILE_PREFIX + iterationId + ".json");
  }
  @NotNull
  public static String getTriggersListFile(String dir) {
    return FileHelper.combine(dir, "execution_triggers.json");
  }
  @NotNull
  public static String getIterationWorkingDir(String dir, long iteration) {
    // Iteration 3 gives execution/iteration_3 under dir, reusing the prefix of the iteration JSON
    // files.
    return FileHelper.combine(getExecutionDir(dir), ITERATION_FILE_PREFIX + iteration);
  }
  @NotNull
  public static String getTriggerWorkingDir(String dir, String triggerId) {
    return FileHelper.combine(getExecutionDir(dir), TRIGGER_FILE_PREFIX + triggerId);
  }
  @NotNull
  public static List<String> getIterationsFiles(String dir) {
    List<String> files = new ArrayList<>();
    // File.list returns null when dir is missing or not a directory, which requireNonNull turns
    // into NullPointerException; the names returned are bare names, not full paths, and matching
    // is by prefix alone, so directories starting with iteration_ are included too.
    Arrays.stream(Objects.requireNonNull(new File(dir).list())).forEach(file -> {
      if (file.startsWith(ITERATION_FILE_PREFIX))
        files.add(file);
    });
    return files;
  }

  public static Object callGetter(@NotNull Logger logger, @NotNull Object obj, @NotNull Field field)
          throws InvocationTargetException, IllegalAccessException, IntrospectionException {
    // PropertyDescriptor finds the getter and setter from the field name and throws
    // IntrospectionException when either accessor is absent.
    PropertyDescriptor pd = new PropertyDescriptor(field.getName(), obj.getClass());
    Method method = pd.getReadMethod();
    logger.trace("Calling Getter: {}", method);
    // Exceptions thrown inside the getter arrive wrapped in InvocationTargetException.
    return method.invoke(obj);
  }

  public static void callSetter(@NotNull Logger logger, @NotNull Object obj, @NotNull Field field, Object value)
          throws InvocationTargetException, IllegalAccessException, IntrospectionException {
    // Same lookup as callGetter, so the property also needs a matching getter or this fails.
    PropertyDescriptor pd = new PropertyDescriptor(field.getName(), obj.getClass());
    Method method = pd.getWriteMethod();
    logger.trace("Calling Setter: {}", method);
    method.invoke(obj, value);
  }

}
