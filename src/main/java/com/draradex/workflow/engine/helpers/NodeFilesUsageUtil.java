package com.draradex.workflow.engine.helpers;

import com.google.common.collect.ImmutableList;
import com.draradex.workflow.engine.core.exportimport.ExportImportDefines;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeStoredFile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class NodeFilesUsageUtil {

  @NotNull
  public static HashMap<ImmutableList<String>, NodeStoredFile> getAllNodeFiles(
    Logger log,
    final @NotNull List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes
  ) {
    final HashMap<ImmutableList<String>, NodeStoredFile> files = new HashMap<>();

    for (final NodeConfiguration<? extends AbstractNodeConfigurationData> node : nodes) {
      findNodeStoredFiles(
        log,
        files,
        ImmutableList.of(node.getInstanceId()),
        node.getData(),
        1
      );
    }
    return files;
  }

  /**
   * Recursively find all NodeStoredFiles in a node data model,
   * and add them into files list (HashMap)
   * The key for this list entry is the path starting from node instance id
   * to the last field name that holds the NodeStoredFile
   *
   * @param log         The logger object
   * @param files       The files list that will hold all found files
   * @param parentPath  The parent path (usually Node.instanceId)
   * @param dataModel   The data model (can be nested as well)
   * @param depth       The recursive depth
   */
  private static void findNodeStoredFiles(
    Logger log,
    final HashMap<ImmutableList<String>, NodeStoredFile> files,
    final ImmutableList<String> parentPath,
    final @NotNull Object dataModel,
    final int depth
  ) {
    // Recursion stops past three nested levels below the node data, which bounds the walk on deep
    // or cyclic object graphs.
    if (depth > 3) return;

    // Only fields declared on the runtime class are scanned; fields inherited from superclasses
    // are skipped.
    final Field[] allFields = dataModel.getClass().getDeclaredFields();

    for (final Field field : allFields) {
      if (Modifier.isStatic(field.getModifiers())) continue;

      // A field is matched only when its declared type is exactly NodeStoredFile, so
      // subclass-typed fields are recursed into instead of collected.
      if (field.getType().equals(NodeStoredFile.class)) {

        final ImmutableList<String> nodeFilePath = newPath(parentPath, field);

        try {
          final NodeStoredFile nodeFile = (NodeStoredFile) ExportImportDefines.callGetter(log, dataModel, field);
          if (nodeFile != null) {
            // The key is the node instance id followed by each field name down to the file, for
            // example [node1, settings, template].
            files.put(newPath(parentPath, field), nodeFile);
          } else {
            log.error("Failed to get node file for path: {}, field: {} is null", nodeFilePath, field.getName());
          }
        } catch (Exception e) {
          // The exception itself is not logged here, only the path and field name.
          log.error("Failed to get node file for path: {}, field: {}", nodeFilePath, field.getName());
        }
      } else if (!field.getName().equals("log") && !field.getType().isPrimitive() && !field.getType().isEnum()) {
        final ImmutableList<String> otherFiledPath = newPath(parentPath, field);

        try {
          field.setAccessible(true);
          final Object nestedDataModel = field.get(dataModel);

          if (nestedDataModel != null) {
            findNodeStoredFiles(
              log,
              files,
              otherFiledPath,
              nestedDataModel,
              depth + 1
            );
          }
        } catch (Throwable e) {
          log.error("Failed to access nested data model: {}, Path: {}", field.getName(), otherFiledPath, e);
        }
      }
    }
  }

  @NotNull
  private static ImmutableList<String> newPath(final ImmutableList<String> parentPath, final @NotNull Field field) {
    return ImmutableList.<String>builder()
      .addAll(parentPath)
      .add(field.getName())
      .build();
  }

}
