/*
 * Translates old processor node type ids to current ones, using a multimap filled in the
 * constructor from each current id to its former ids. migrateNodes and migrateConnections rewrite
 * nodeTypeId inside JSON arrays in place and return the array only when something changed,
 * otherwise null. updateWorkflowExecutionsNodes does the same for one execution node and saves it.
 * getCurrentNodeTypeId also accepts ids known to the plugin system and throws for any other
 * unknown id.
 */
package com.draradex.workflow.engine.core.exportimport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class ProcessorNameMapping {


  /**
   * Keys are current ids and values their old ids; an ArrayListMultimap lets one key hold several
   * old ids.
   */
  private final Multimap<String, String> mapping = ArrayListMultimap.create();
  private final Logger logger;

  public ProcessorNameMapping(Logger logger) {
    this.logger = logger;
    // Current id ==> old ids
    mapping.put("ServerFileCopy", "ArchiveServer");
    mapping.put("ServerFileCopy", "FileCopyServer");

    mapping.put("B2WSClientFileCopy", "ArchiveClient");
    mapping.put("B2WSClientFileCopy", "FileCopyClient");

    mapping.put("ServerPrint", "PrintServer");
    mapping.put("B2WSClientPrint", "PrintClient");

    mapping.put("ServerFileListener", "FileListenerServer");


    mapping.put("B2WSClientFileRead", "ClientFileReader");
    mapping.put("B2WSClientFileRead", "FileReadB2WSClient");

    mapping.put("ServerFileRead", "FileReader");
    mapping.put("ServerFileRead", "FileReadServer");

    mapping.put("WinShareFileRead", "WindowsShareFileReader");
    mapping.put("WinShareFileRead", "FileReadWinShare");

    mapping.put("WinShareFileCopy", "WindowsShareFileCopy");
    mapping.put("WinShareFileCopy", "FileCopyWinShare");

  }

  @Nullable
  private String getKeyByValue(String nodeTypeId) {
    for (String key : mapping.keys()) {
      if (mapping.get(key).contains(nodeTypeId)) {
        logger.debug("Key '" + key + "' maps to value " + nodeTypeId);
        return key;
      }
    }
    return null;
  }
  public String getCurrentNodeTypeId(String nodeTypeId) {
    // Ids that are already current keys or registered plugin node types pass through unchanged
    // before any reverse lookup.
    if (mapping.containsKey(nodeTypeId) || PluginsSystemService.getNodeTypeById(nodeTypeId) != null)
      return nodeTypeId;

    for (String key : mapping.keys()) {
      if (mapping.get(key).contains(nodeTypeId)) {
        logger.debug("Key '" + key + "' maps to value " + nodeTypeId);
        return key;
      }
    }
    // Reached only when the id is neither current, registered, nor an old id in the mapping.
    throw new RuntimeException("Node type id '" + nodeTypeId + "' not found in mapping or can't be migrated to a newer id");
  }


  public JsonNode migrateNodes(JsonNode inputNodes) {
    boolean updated = false;

    for (JsonNode node: inputNodes) {
      // Each element needs a nodeTypeId field; if it is absent, get returns null and asText throws
      // NullPointerException.
      String procId = node.get("nodeTypeId").asText();
      // Ids that are already current keys are skipped, and ids with no mapping are left as they
      // are.
      if (!getMapping().containsKey(procId)) {
        String newNodeType = getKeyByValue(procId);
        if (newNodeType != null) {
          updated = true;
          ((ObjectNode) node).put("nodeTypeId", newNodeType);
          logger.info("- Node id migrated from {} to {}", procId, newNodeType);
        }
      }
    }

    // Returns null rather than the unchanged input when no node was migrated.
    if (!updated)
      return null;
    return inputNodes;
  }

  public JsonNode migrateConnections(JsonNode inputConnections) {
    boolean updated = false;

    for (JsonNode conn: inputConnections) {
      String procId = conn.get("nodeTypeId").asText();
      if (!getMapping().containsKey(procId)) {
        String newNodeType = getKeyByValue(procId);
        if (newNodeType != null) {
          updated = true;
          ((ObjectNode) conn).put("nodeTypeId", newNodeType);
          // Connections hold the id both at the top level and inside data, and both are rewritten;
          // a connection without a data object throws NullPointerException here.
          JsonNode data = conn.get("data");
          ((ObjectNode) data).put("nodeTypeId", newNodeType);
          logger.info("- Connection migrated from {} to {}", procId, newNodeType);
        }
      }
    }

    // Returns null rather than the unchanged input when no connection was migrated.
    if (!updated)
      return null;
    return inputConnections;
  }

  //Update process types of workflow execution iteration nodes.
  public void updateWorkflowExecutionsNodes(WorkFlowExecutionNode execNode) {
    String processType = execNode.getProcessType();
    // Unlike migrateNodes, this checks the mapping field directly; the result is the same because
    // getMapping returns that field.
    if (!mapping.containsKey(processType)) {
      String newNodeType = getKeyByValue(processType);
      if (newNodeType != null) {
        execNode.setProcessType(newNodeType);
        // Saves the changed node; this runs only when an old id was found, so unchanged nodes are
        // not written.
        execNode.update();
        logger.info("Updated node id {} from: {} to: {}", execNode.getId(), processType, newNodeType);
      }
    }
  }

  public Multimap<String, String> getMapping() {
    return mapping;
  }

  public Logger getLogger() {
    return logger;
  }
}
