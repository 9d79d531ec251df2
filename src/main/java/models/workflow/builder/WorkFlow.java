package models.workflow.builder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.draradex.core.defines.StoredFileLabel;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.connections.NodesConnection;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeStoredFile;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.helpers.JsonDiffChange;
import com.draradex.workflow.engine.helpers.JsonHelper;
import com.draradex.workflow.engine.helpers.NodeFilesUsageUtil;
import com.draradex.workflow.graphql.models.properties.PropertyInput;
import com.draradex.workflow.graphql.models.properties.PropertyRefDetailsInput;
import com.draradex.workflow.graphql.models.properties.PropertyRefsInput;
import com.draradex.workflow.graphql.models.workflowinput.NodesConnectionsPropertiesInput;
import com.draradex.workflow.graphql.models.workflowinput.WorkFlowInput;
import com.draradex.workflow.graphql.models.workflowinput.WorkFlowUIInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerPublisher;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.Cache;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.DbDefault;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.Indices;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;
import io.ebean.bean.EntityBean;
import io.ebean.bean.EntityBeanIntercept;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import models.system.StoredFile;
import models.users.User;
import models.workflow.builder.assets.WorkFlowAsset;
import models.workflow.builder.assets.WorkFlowAssetUsage;
import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.builder.runtime.WorkFlowDeployment;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * This is the WORKFLOW MODEL, each revision and environment
 * has entry in (workflows_c) Table.
 *
 * There is one entry per workflow revision, each revision has following values
 * - Nodes: all workflow nodes instances, parsed from JSON
 * - Connections: all workflow connections between nodes, parsed from JSON
 * - Props: list of all Global Properties on Workflow Level, Not per node
 * - InputOutputPorts: all workflow Input / Output ports between workflows
 * - Status: to store information if Workflow Published, Saved, Deployed
 * - Configs: Workflow Configuration object, store environment related info
 * - Ui: Store environment related UI Config (Like UI options related to Environment)
 */
@Entity
@Table(name = "workflows_c")
@DbComment("Workflow model for each environment")
@Cache
@JsonIgnoreProperties(ignoreUnknown = true)
@Indices({
    @Index(columnNames = {"env", "main", "deleted"}),
    @Index(columnNames = {"deleted", "parent", "env", "main"}),
})
public class WorkFlow extends Model implements Comparable<WorkFlow>, EntityBean {

  private static final Logger log = LoggerFactory.getLogger(WorkFlow.class);

  static private final Set<Pattern> ignoredChangesPaths = Set.of(
      Pattern.compile("/revision"),
      Pattern.compile("/nodes/\\d+/ui/x"),
      Pattern.compile("/nodes/\\d+/ui/y"),
      Pattern.compile("/nodes/\\d+/ui/valid"),
      Pattern.compile("/nodes/\\d+/ui/validationCause"),
      Pattern.compile("/configurations/[\\w-]+/revision"),
      Pattern.compile("/configurations/[\\w-]+/updated")
  );
  @Id
  @Column(name = "id")
  private Long id;

  @JsonIgnore
  @DbDefault("0")
  @ManyToOne(optional = false, fetch = FetchType.LAZY)
  @JoinColumn(name = "parent", referencedColumnName = "id")
  private WorkFlowParent parent;

  @Index
  @Column(name = "env")
  private WorkFlowEnvironment env;

  @Index
  @Column(name = "status")
  @Deprecated(since = "5.2.0", forRemoval = true)
  private WorkFlowStatus status;

  @DbJsonB
  @Column(name = "properties")
  private Map<String, NodePropertyValue> props;

  @DbJsonB
  @Column(name = "props_refs")
  private Map<String, PropertyRefs> propsRefs;

  @JsonIgnore
  @DbJsonB
  @Column(name = "nodes")
  private JsonNode nodesJson;

  @JsonIgnore
  @DbJsonB
  @Column(name = "connections")
  private JsonNode connectionsJson;

  @DbJsonB
  private WorkFlowInputOutputPorts inputOutputPorts;

  @DbJsonB
  @JsonProperty("configs")
  @Column(name = "data")
  @Deprecated
  private JsonNode oldData;

  @DbJsonB
  @JsonProperty("configurations")
  @Column(name = "configs")
  private WorkFlowConfigs configs;

  @DbJsonB
  @Column(name = "ui")
  private WorkFlowUI ui;

  @Deprecated(since = "5.2.0", forRemoval = true)
  @DbJsonB
  @Column(name = "deploy_data")
  private WorkFlowDeployment deployment;

  @JsonIgnore
  @ManyToOne(optional = false)
  @JoinColumn(name = "updated_by", referencedColumnName = "userid")
  private User updatedBy;

  @JsonIgnore
  @ManyToOne(optional = false)
  @JoinColumn(name = "created_by", referencedColumnName = "userid")
  private User createdBy;

  @Deprecated(since = "5.2.0", forRemoval = true)
  @Index
  @Column(name = "main")
  private boolean main;

  @Deprecated(since = "5.2.0", forRemoval = true)
  @Index
  @Column(name = "deployed")
  private boolean deployed;

  @Index
  @DbDefault("1000")
  @Column(name = "rev")
  private int revision;

  @Index
  @Column(name = "deleted")
  private boolean deleted;

  @Version
  private long version;

  @WhenModified
  private Instant updated;

  @WhenCreated
  private Instant created;

  @Transient
  private transient List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes;

  @Transient
  private transient List<NodesConnection<? extends AbstractNodeConnectionData>> connections;


  public WorkFlow() {
    _ebean_set_nodesJson(JsonHelper.newArray());
    _ebean_set_connectionsJson(JsonHelper.newArray());
    _ebean_set_deleted(false);
    this.nodes = null;
    this.connections = null;
  }

  public WorkFlow(WorkFlowParent parent, WorkFlowEnvironment env) {
    _ebean_set_nodesJson(JsonHelper.newArray());
    _ebean_set_connectionsJson(JsonHelper.newArray());
    _ebean_set_deleted(false);
    this.nodes = null;
    this.connections = null;

    this.setConfigs(new WorkFlowConfigs(env));
    this.setUi(new WorkFlowUI());
    this.setProps(new HashMap<>());
    this.setPropsRefs(new HashMap<>());
    this.setParent(parent);
    this.setEnv(env);
    this.setRevision(1000);
  }

  public void validate() {
    this.getNodes();
    this.getConnections();
  }

  @PostPersist
  @PostUpdate
  public void postPersist() {
    ManagerPublisher.addWorkFlowToQueue(this.getParent().getId());
  }

  @NotNull
  public static List<WorkFlow> getByParent(WorkFlowParent parent) {
    return DB.find(WorkFlow.class).where()
        .eq("parent", parent)
        .findList();
  }

  public boolean updateFromInput(@NotNull WorkFlowSession session, @NotNull WorkFlowInput input, User user) {
    final JsonNode beforeApplyInputs = JsonHelper.toJson(this);

    NodesConnectionsPropertiesInput nodesAndProps = input.getInput().getNodesConnectionsProperties();
    this.setNodes(nodesAndProps.getNodes());
    this.setConnections(nodesAndProps.getConnections());
    updateConfigs(this.getEnv(), input.getConfigs(), user);
    this.updateUi(input.getUi());

    if (this.getPropsRefs() == null) {
      this.setPropsRefs(new HashMap<>());
    }

    /* Clearing old values, the other manual method this.properties().clear() not working */
    this.getProps().clear();
    this.getPropsRefs().clear();

    /* Updating Global Properties */
    for (PropertyInput property : nodesAndProps.getGlobalProperties()) {
      this.getProps().put(property.getId(), property.toPropertyValue(null, null, null));
    }

    /* Updating Global Properties References for Nodes */
    for (PropertyRefsInput inputPropRefs : input.getPropsRefs()) {
      for (PropertyRefDetailsInput propertyRefDetailsInput : inputPropRefs.getRefsInput()) {
        inputPropRefs.getRefs().put(propertyRefDetailsInput.getNodeId(), propertyRefDetailsInput);
      }
      this.getPropsRefs().put(inputPropRefs.getPropertyId(), PropertyRefsInput.copyFrom(inputPropRefs));
    }

    this.setUpdatedBy(user);
    preSaveData();

    final JsonNode afterApplyInputs = JsonHelper.toJson(this);

    List<JsonDiffChange> diffs = JsonHelper.diffs(beforeApplyInputs, afterApplyInputs);
    boolean hasChanges = false;
    for (JsonDiffChange diffChange : diffs) {
      boolean isReplace = diffChange.getOp().equals(JsonDiffChange.Operation.REPLACE);
      if (isReplace && isPathIgnored(diffChange.getPath())) {
        log.trace("- Ignored: {}", diffChange);
        continue;
      }
      if (!diffChange.toString().toLowerCase().contains("pass")) {
        session.info(user, "- Change: {}", diffChange);
      }
      hasChanges = true;
    }

    if (hasChanges && input.getRevision() > 0) {
      updateAssets(session, user);
      this.setRevision(input.getRevision());
    }
    return hasChanges;
  }

  private boolean isPathIgnored(String input) {
    return ignoredChangesPaths.stream()
        .map(ignoredChangesPath -> ignoredChangesPath.matcher(input))
        .filter(Matcher::find)
        .map(Matcher::group)
        .anyMatch(matchedString -> matchedString.equals(input));
  }


  public void updateConfigs(WorkFlowEnvironment env, JsonNode configs, User user) {
    this.getConfigs().copyFrom(env, configs, user);
  }

  public void updateUi(@NotNull WorkFlowUIInput uiInput) {
    this.getUi().setHasTrialNodes(uiInput.isHasTrialNodes());
    this.getUi().setSettings(uiInput.getSettings());
  }


  public static int generateRevisionId(WorkFlowParent parent) {
    WorkFlow lastRevision = DB.find(WorkFlow.class)
        .where()
        .eq("parent", parent)
        .eq("env", WorkFlowEnvironment.REVISION)
        .orderBy().desc("rev")
        .setMaxRows(1)
        .findOne();
    return (lastRevision != null) ? lastRevision.getRevision() + 1 : 100000;
  }

  private void createNewRevision(@NotNull WorkFlowSession session, User copyByUser) {
    session.info(copyByUser, "WorkFlow #{} Creating a new revision, parent: {} (Revision Index: {}) ...",
        this.getId(),
        this.getParent().getId(),
        this.getRevision()
    );
    WorkFlow newCopy = new WorkFlow(this.getParent(), this.getEnv());
    BeanUtils.copyProperties(this, newCopy);
    newCopy.setId(0L);
    newCopy.setEnv(WorkFlowEnvironment.REVISION);
    newCopy.setNodesJson(this.getNodesJson());
    newCopy.setConnectionsJson(this.getConnectionsJson());
    newCopy.setInputOutputPorts(this.getInputOutputPorts());
    newCopy.setProps(this.getProps());
    newCopy.setPropsRefs(this.getPropsRefs());
    newCopy.setNodes(this.getNodes());
    newCopy.setConnections(this.getConnections());
    newCopy.setUpdatedBy(this.getUpdatedBy());
    newCopy.setCreatedBy(this.getCreatedBy());
    newCopy.setConfigs(this.getConfigs());
    newCopy.setRevision(generateRevisionId(this.getParent()));

    newCopy.save();
    newCopy.updateAssets(session, copyByUser);
    session.info(copyByUser, "WorkFlow #{}, parent: {} Finished Creating a new revision #{} (Revision Index: {})",
        this.getId(),
        this.getParent().getId(),
        newCopy.getId(), newCopy.getRevision()
    );
  }

  public WorkFlow copyFrom(
      @NotNull WorkFlowSession session,
      User copyByUser,
      @NotNull WorkFlow copyFrom,
      boolean createRevision
  ) {
    session.info(copyByUser, "WorkFlow #{}, parent: {} Status {}, Copying values from #{}",
        this.getId(),
        this.getParent().getId(),
        this.getEnv(),
        copyFrom.getId()
    );

    if (createRevision) {
      // We make sure we have a revision copy of current environment before we copy new values
      this.createNewRevision(session, copyByUser);
    }

    this.setConfigs(copyFrom.getConfigs());
    this.setRevision(copyFrom.getRevision());
    this.setNodesJson(copyFrom.getNodesJson());
    this.setConnectionsJson(copyFrom.getConnectionsJson());
    this.setProps(copyFrom.getProps());
    this.setInputOutputPorts(copyFrom.getInputOutputPorts());
    this.setNodes(copyFrom.getNodes());
    this.setConnections(copyFrom.getConnections());
    this.setUi(copyFrom.getUi());
    this.setPropsRefs(copyFrom.getPropsRefs());
    this.setUpdatedBy(copyFrom.getUpdatedBy());
    this.update();
    updateAssets(session, copyByUser);

    session.info(copyByUser, "Finished, WorkFlow #{}, parent: {} Copying values from #{}",
        this.getId(),
        this.getParent().getId(),
        copyFrom.getId()
    );
    return this;
  }

  @Override
  public int compareTo(@NotNull WorkFlow compareWith) {
    // Checking Revision difference on comparing two revisions
    if (this.getRevision() > compareWith.getRevision()) {
      return -1;
    } else if (this.getRevision() < compareWith.getRevision()) {
      return 1;
    }
    return 0;
  }

  @Override
  public void save() {
    preSaveData();
    super.save();
  }

  @Override
  public void update() {
    preSaveData();
    super.update();
  }

  private void preSaveData() {
    if (nodes != null) {
      List<JsonNode> nodesJson = new ArrayList<>();
      for (NodeConfiguration<? extends AbstractNodeConfigurationData> node : nodes) {
        if (node != null) {
          nodesJson.add(JsonHelper.toJson(node));
        }
      }
      this.setNodesJson(JsonHelper.toJson(nodesJson));
      log.trace("Pre-saving finished for workflow {}, Nodes: {}", getId(), nodesJson.size());
    }
    if (connections != null) {
      List<JsonNode> connectionsJson = new ArrayList<>();
      for (NodesConnection<? extends AbstractNodeConnectionData> connection : connections) {
        if (connection != null) {
          connectionsJson.add(JsonHelper.toJson(connection));
        }
      }
      this.setConnectionsJson(JsonHelper.toJson(connectionsJson));
      log.trace("Pre-saving finished for workflow {}, Connections: {}", getId(), connectionsJson.size());
    }
  }

  public NodeConfiguration<? extends AbstractNodeConfigurationData> getNodeByProcessorType(
      Class<? extends AbstractNodeProcessor<?, ?, ?, ?>> processorClazz,
      boolean enabledOnly
  ) {
    for (NodeConfiguration<? extends AbstractNodeConfigurationData> config : this.getNodes()) {
      if (config.getNodeType().getProcessorClassType().equals(processorClazz)) {
        if (enabledOnly) {
          if (config.getUi().isEnabled()) {
            return config;
          }
          return null;
        } else {
          return config;
        }
      }
    }
    return null;
  }

  public List<NodeConfiguration<? extends AbstractNodeConfigurationData>> getNodes() {
    if (this.nodes == null) {
      this.nodes = new ArrayList<>();
      for (JsonNode nodeJson : this.getNodesJson()) {
        if (nodeJson != null) {
          try {
            // Manually create JavaType for NodeConfiguration<AbstractNodeConfigurationData>
            final JavaType type = JsonHelper.mapper().getTypeFactory()
                .constructParametricType(NodeConfiguration.class, AbstractNodeConfigurationData.class);

            // Manually deserialize each node using the constructed JavaType
            final NodeConfiguration<? extends AbstractNodeConfigurationData> node
                = JsonHelper.fromJson(nodeJson, type);
            if (node.getNodeType() != null) {
              nodes.add(node);
            }
          } catch (Exception e) {
            String instanceId =
                nodeJson.hasNonNull("instanceId") ? nodeJson.get("instanceId").asText() : "Unknown";
            String _path =
                FileHelper.combine(this.getParent().getWorkingDir(), getId() + "-" + instanceId);

            log.error(
                "Failed while loading Node {} from workflow {}, json File dump: {}, could be it was removed or not registered: {}",
                instanceId,
                this.getParent().getId(),
                _path,
                e.getMessage()
            );
            try {
              String stackTrace = NSystem.getStackTraceAsString(e);
              JsonHelper.writeToFile(new File(_path + ".json"), nodeJson);
              JsonHelper.writeToFile(new File(_path + ".e"), stackTrace);
            } catch (Exception ex) {
              log.error("Failed to write json file to {}", _path, ex);
            }
          }
        }
      }
    }
    return this.nodes;
  }

  private void setNodes(List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes) {
    this.nodes = nodes;
  }

  public List<NodesConnection<? extends AbstractNodeConnectionData>> getConnections() {
    if (this.connections == null) {
      this.connections = new ArrayList<>();
      for (JsonNode connectionJson : this.getConnectionsJson()) {
        if (connectionJson != null) {
          try {
            // Manually create JavaType for NodesConnection<AbstractNodeConnectionData>
            JavaType type = JsonHelper.mapper().getTypeFactory()
                .constructParametricType(NodesConnection.class, AbstractNodeConnectionData.class);

            // Manually deserialize each connection using the constructed JavaType
            NodesConnection<? extends AbstractNodeConnectionData> connection
                = JsonHelper.fromJson(connectionJson, type);
            connections.add(connection);
          } catch (Exception e) {
            String uuid =
                connectionJson.hasNonNull("uuid") ? connectionJson.get("uuid").asText() : "Unknown";
            log.error("Failed while loading Connection {} from workflow {}, could be it was removed: {}",
                uuid,
                this.getParent().getId(),
                e.getMessage()
            );
          }
        }
      }
    }
    return this.connections;
  }

  private void setConnections(List<NodesConnection<? extends AbstractNodeConnectionData>> connections) {
    this.connections = connections;
  }

  @JsonIgnore
  public List<NodePropertyValue> properties() {
    return (new ArrayList<>(this.getProps().values()));
  }

  @JsonIgnore
  public List<PropertyRefs> propsRefs() {
    return ((this.getPropsRefs() != null) ?
        new ArrayList<>(this.getPropsRefs().values()) :
        List.of()
    );
  }

  public void updateAssets(@NotNull WorkFlowSession session, User user) {
    List<WorkFlowAssetUsage> workFlowAssetsUsage = WorkFlowAssetUsage.getWorkFlowAssetsUsage(getId());
    Map<String, WorkFlowAssetUsage> usedAssetsByPath =
        workFlowAssetsUsage.stream()
            .collect(Collectors.toMap(WorkFlowAssetUsage::getPath, asset -> asset));
    Map<String, WorkFlowAssetUsage> deletedUsages =
        workFlowAssetsUsage.stream()
            .collect(Collectors.toMap(WorkFlowAssetUsage::getId, asset -> asset));

    HashMap<ImmutableList<String>, NodeStoredFile> files =
        NodeFilesUsageUtil.getAllNodeFiles(session.logger(), getNodes());

    for (Map.Entry<ImmutableList<String>, NodeStoredFile> entry : files.entrySet()) {
      final String path = String.join("/", entry.getKey());
      try {
        StoredFile storedFile = entry.getValue().getStoredFile();
        if (!storedFile.getLabel().equals(StoredFileLabel.B2DATA)) {
          storedFile.setLabel(StoredFileLabel.B2DATA);
          storedFile.update();
        }
        WorkFlowAssetUsage currentAssetUsage = usedAssetsByPath.get(path);
        if (currentAssetUsage != null && currentAssetUsage.getAsset().getStoredFile().getId() == storedFile.getId()) {
          deletedUsages.remove(currentAssetUsage.getId());
          continue;
        }

        WorkFlowAsset currentStoredAsset = WorkFlowAsset.getAssetByFileId(storedFile);
        if (currentStoredAsset == null) {
          currentStoredAsset = WorkFlowAsset.createAsset(_ebean_get_parent(), storedFile);
        }
        WorkFlowAssetUsage assetUsage = WorkFlowAssetUsage.createAsset(currentStoredAsset, this, path);

        session.info(user, "- Created Asset usage {}, path: {} to file {}",
            assetUsage.getId(),
            assetUsage.getPath(),
            storedFile.getId()
        );

      } catch (Exception e) {
        session.error(user, "Failed to update asset for path: {}", path, e);
      }

    }

    for (WorkFlowAssetUsage removedUsage : deletedUsages.values()) {
      removedUsage.delete();
      session.info(user, "- Deleted Asset usage {}, path: {} usage {}.",
          removedUsage.getId(),
          removedUsage.getPath(),
          removedUsage.getId()
      );
    }
  }

  @lombok.Generated
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof WorkFlow)) return false;
    final WorkFlow other = (WorkFlow) o;
    if (!other.canEqual((Object) this)) return false;
    if (this.isMain() != other.isMain()) return false;
    if (this.isDeployed() != other.isDeployed()) return false;
    if (this.getRevision() != other.getRevision()) return false;
    if (this.isDeleted() != other.isDeleted()) return false;
    if (this.getVersion() != other.getVersion()) return false;
    final Object this$id = this.getId();
    final Object other$id = other.getId();
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
    final Object this$env = this.getEnv();
    final Object other$env = other.getEnv();
    if (this$env == null ? other$env != null : !this$env.equals(other$env)) return false;
    final Object this$status = this.getStatus();
    final Object other$status = other.getStatus();
    if (this$status == null ? other$status != null : !this$status.equals(other$status))
      return false;
    final Object this$props = this.getProps();
    final Object other$props = other.getProps();
    if (this$props == null ? other$props != null : !this$props.equals(other$props)) return false;
    final Object this$propsRefs = this.getPropsRefs();
    final Object other$propsRefs = other.getPropsRefs();
    if (this$propsRefs == null ? other$propsRefs != null : !this$propsRefs.equals(other$propsRefs))
      return false;
    final Object this$nodesJson = this.getNodesJson();
    final Object other$nodesJson = other.getNodesJson();
    if (this$nodesJson == null ? other$nodesJson != null : !this$nodesJson.equals(other$nodesJson))
      return false;
    final Object this$connectionsJson = this.getConnectionsJson();
    final Object other$connectionsJson = other.getConnectionsJson();
    if (this$connectionsJson == null ? other$connectionsJson != null : !this$connectionsJson.equals(
        other$connectionsJson)) return false;
    final Object this$inputOutputPorts = this.getInputOutputPorts();
    final Object other$inputOutputPorts = other.getInputOutputPorts();
    if (this$inputOutputPorts == null ? other$inputOutputPorts != null : !this$inputOutputPorts.equals(
        other$inputOutputPorts)) return false;
    final Object this$oldData = this.getOldData();
    final Object other$oldData = other.getOldData();
    if (this$oldData == null ? other$oldData != null : !this$oldData.equals(other$oldData))
      return false;
    final Object this$configs = this.getConfigs();
    final Object other$configs = other.getConfigs();
    if (this$configs == null ? other$configs != null : !this$configs.equals(other$configs))
      return false;
    final Object this$ui = this.getUi();
    final Object other$ui = other.getUi();
    if (this$ui == null ? other$ui != null : !this$ui.equals(other$ui)) return false;
    final Object this$deployment = this.getDeployment();
    final Object other$deployment = other.getDeployment();
    if (this$deployment == null ? other$deployment != null : !this$deployment.equals(other$deployment))
      return false;
    final Object this$updated = this.getUpdated();
    final Object other$updated = other.getUpdated();
    if (this$updated == null ? other$updated != null : !this$updated.equals(other$updated))
      return false;
    final Object this$created = this.getCreated();
    final Object other$created = other.getCreated();
    if (this$created == null ? other$created != null : !this$created.equals(other$created))
      return false;
    return true;
  }

  @lombok.Generated
  protected boolean canEqual(Object other) {
    return other instanceof WorkFlow;
  }

  @lombok.Generated
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + (this.isMain() ? 79 : 97);
    result = result * PRIME + (this.isDeployed() ? 79 : 97);
    result = result * PRIME + this.getRevision();
    result = result * PRIME + (this.isDeleted() ? 79 : 97);
    final long $version = this.getVersion();
    result = result * PRIME + (int) ($version >>> 32 ^ $version);
    final Object $id = this.getId();
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $env = this.getEnv();
    result = result * PRIME + ($env == null ? 43 : $env.hashCode());
    final Object $status = this.getStatus();
    result = result * PRIME + ($status == null ? 43 : $status.hashCode());
    final Object $props = this.getProps();
    result = result * PRIME + ($props == null ? 43 : $props.hashCode());
    final Object $propsRefs = this.getPropsRefs();
    result = result * PRIME + ($propsRefs == null ? 43 : $propsRefs.hashCode());
    final Object $nodesJson = this.getNodesJson();
    result = result * PRIME + ($nodesJson == null ? 43 : $nodesJson.hashCode());
    final Object $connectionsJson = this.getConnectionsJson();
    result = result * PRIME + ($connectionsJson == null ? 43 : $connectionsJson.hashCode());
    final Object $inputOutputPorts = this.getInputOutputPorts();
    result = result * PRIME + ($inputOutputPorts == null ? 43 : $inputOutputPorts.hashCode());
    final Object $oldData = this.getOldData();
    result = result * PRIME + ($oldData == null ? 43 : $oldData.hashCode());
    final Object $configs = this.getConfigs();
    result = result * PRIME + ($configs == null ? 43 : $configs.hashCode());
    final Object $ui = this.getUi();
    result = result * PRIME + ($ui == null ? 43 : $ui.hashCode());
    final Object $deployment = this.getDeployment();
    result = result * PRIME + ($deployment == null ? 43 : $deployment.hashCode());
    final Object $updated = this.getUpdated();
    result = result * PRIME + ($updated == null ? 43 : $updated.hashCode());
    final Object $created = this.getCreated();
    result = result * PRIME + ($created == null ? 43 : $created.hashCode());
    return result;
  }

  @lombok.Generated
  public Long getId() {
    return _ebean_get_id();
  }

  @lombok.Generated
  public WorkFlowParent getParent() {
    return _ebean_get_parent();
  }

  @lombok.Generated
  public WorkFlowEnvironment getEnv() {
    return _ebean_get_env();
  }

  @lombok.Generated
  @Deprecated
  public WorkFlowStatus getStatus() {
    return _ebean_get_status();
  }

  @lombok.Generated
  public Map<String, NodePropertyValue> getProps() {
    return _ebean_get_props();
  }

  @lombok.Generated
  public Map<String, PropertyRefs> getPropsRefs() {
    return _ebean_get_propsRefs();
  }

  @lombok.Generated
  public JsonNode getNodesJson() {
    return _ebean_get_nodesJson();
  }

  @lombok.Generated
  public JsonNode getConnectionsJson() {
    return _ebean_get_connectionsJson();
  }

  @lombok.Generated
  public WorkFlowInputOutputPorts getInputOutputPorts() {
    return _ebean_get_inputOutputPorts();
  }

  @lombok.Generated
  @Deprecated
  public JsonNode getOldData() {
    return _ebean_get_oldData();
  }

  @lombok.Generated
  public WorkFlowConfigs getConfigs() {
    return _ebean_get_configs();
  }

  @lombok.Generated
  public WorkFlowUI getUi() {
    return _ebean_get_ui();
  }

  @lombok.Generated
  @Deprecated
  public WorkFlowDeployment getDeployment() {
    return _ebean_get_deployment();
  }

  @lombok.Generated
  public User getUpdatedBy() {
    return _ebean_get_updatedBy();
  }

  @lombok.Generated
  public User getCreatedBy() {
    return _ebean_get_createdBy();
  }

  @lombok.Generated
  @Deprecated
  public boolean isMain() {
    return _ebean_get_main();
  }

  @lombok.Generated
  @Deprecated
  public boolean isDeployed() {
    return _ebean_get_deployed();
  }

  @lombok.Generated
  public int getRevision() {
    return _ebean_get_revision();
  }

  @lombok.Generated
  public boolean isDeleted() {
    return _ebean_get_deleted();
  }

  @lombok.Generated
  public long getVersion() {
    return _ebean_get_version();
  }

  @lombok.Generated
  public Instant getUpdated() {
    return _ebean_get_updated();
  }

  @lombok.Generated
  public Instant getCreated() {
    return _ebean_get_created();
  }

  @lombok.Generated
  public void setId(Long id) {
    _ebean_set_id(id);
  }

  @JsonIgnore
  @lombok.Generated
  public void setParent(WorkFlowParent parent) {
    _ebean_set_parent(parent);
  }

  @lombok.Generated
  public void setEnv(WorkFlowEnvironment env) {
    _ebean_set_env(env);
  }

  @lombok.Generated
  @Deprecated
  public void setStatus(WorkFlowStatus status) {
    _ebean_set_status(status);
  }

  @lombok.Generated
  public void setProps(Map<String, NodePropertyValue> props) {
    _ebean_set_props(props);
  }

  @lombok.Generated
  public void setPropsRefs(Map<String, PropertyRefs> propsRefs) {
    _ebean_set_propsRefs(propsRefs);
  }

  @JsonIgnore
  @lombok.Generated
  public void setNodesJson(JsonNode nodesJson) {
    _ebean_set_nodesJson(nodesJson);
  }

  @JsonIgnore
  @lombok.Generated
  public void setConnectionsJson(JsonNode connectionsJson) {
    _ebean_set_connectionsJson(connectionsJson);
  }

  @lombok.Generated
  public void setInputOutputPorts(WorkFlowInputOutputPorts inputOutputPorts) {
    _ebean_set_inputOutputPorts(inputOutputPorts);
  }

  @JsonProperty("configs")
  @Deprecated
  @lombok.Generated
  public void setOldData(JsonNode oldData) {
    _ebean_set_oldData(oldData);
  }

  @JsonProperty("configurations")
  @lombok.Generated
  public void setConfigs(WorkFlowConfigs configs) {
    _ebean_set_configs(configs);
  }

  @lombok.Generated
  public void setUi(WorkFlowUI ui) {
    _ebean_set_ui(ui);
  }

  @Deprecated
  @lombok.Generated
  public void setDeployment(WorkFlowDeployment deployment) {
    _ebean_set_deployment(deployment);
  }

  @JsonIgnore
  @lombok.Generated
  public void setUpdatedBy(User updatedBy) {
    _ebean_set_updatedBy(updatedBy);
  }

  @JsonIgnore
  @lombok.Generated
  public void setCreatedBy(User createdBy) {
    _ebean_set_createdBy(createdBy);
  }

  @Deprecated
  @lombok.Generated
  public void setMain(boolean main) {
    _ebean_set_main(main);
  }

  @Deprecated
  @lombok.Generated
  public void setDeployed(boolean deployed) {
    _ebean_set_deployed(deployed);
  }

  @lombok.Generated
  public void setRevision(int revision) {
    _ebean_set_revision(revision);
  }

  @lombok.Generated
  public void setDeleted(boolean deleted) {
    _ebean_set_deleted(deleted);
  }

  @lombok.Generated
  public void setVersion(long version) {
    _ebean_set_version(version);
  }

  @lombok.Generated
  public void setUpdated(Instant updated) {
    _ebean_set_updated(updated);
  }

  @lombok.Generated
  public void setCreated(Instant created) {
    _ebean_set_created(created);
  }

  public static String[] _ebean_props = new String[]{
      "id",
      "parent",
      "env",
      "status",
      "props",
      "propsRefs",
      "nodesJson",
      "connectionsJson",
      "inputOutputPorts",
      "oldData",
      "configs",
      "ui",
      "deployment",
      "updatedBy",
      "createdBy",
      "main",
      "deployed",
      "revision",
      "deleted",
      "version",
      "updated",
      "created"
  };
  @lombok.Generated
  @Override
  public String toString() {
    return "WorkFlow(id=" + this.getId()
        + ", env=" + this.getEnv()
        + ", status=" + this.getStatus()
        + ", props=" + this.getProps()
        + ", propsRefs=" + this.getPropsRefs()
        + ", inputOutputPorts=" + this.getInputOutputPorts()
        + ", oldData=" + this.getOldData()
        + ", configs=" + this.getConfigs()
        + ", ui=" + this.getUi()
        + ", deployment=" + this.getDeployment()
        + ", main=" + this.isMain()
        + ", deployed=" + this.isDeployed()
        + ", revision=" + this.getRevision()
        + ", deleted=" + this.isDeleted()
        + ", version=" + this.getVersion()
        + ", updated=" + this.getUpdated()
        + ", created=" + this.getCreated()
        + ", nodes=" + this.getNodes()
        + ", connections=" + this.getConnections()
        + ")";
  }
  protected EntityBeanIntercept _ebean_intercept = new io.ebean.bean.EntityBeanIntercept(this);

  protected transient Object _ebean_identity;

  public String[] _ebean_getPropertyNames() {
    return _ebean_props;
  }

  public String _ebean_getPropertyName(int i) {
    return _ebean_props[i];
  }

  @Override
  public EntityBeanIntercept _ebean_getIntercept() {
    return _ebean_intercept;
  }

  @Override
  public EntityBeanIntercept _ebean_intercept() {
    if (_ebean_intercept == null) {
      _ebean_intercept = new io.ebean.bean.EntityBeanIntercept(this);
    }
    return _ebean_intercept;
  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected Long _ebean_get_id() {
    _ebean_intercept.preGetId();
    return id;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected Long _ebean_getni_id() {
    return id;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_id(Long newValue) {
    id = newValue;
    _ebean_intercept.setLoadedProperty(0);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_id(Long newValue) {
    _ebean_intercept.preSetter(false, 0, id, newValue);
    id = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowParent _ebean_get_parent() {
    _ebean_intercept.preGetter(1);
    return parent;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowParent _ebean_getni_parent() {
    return parent;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_parent(WorkFlowParent newValue) {
    parent = newValue;
    _ebean_intercept.setLoadedProperty(1);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_parent(WorkFlowParent newValue) {
    _ebean_intercept.preSetter(true, 1, _ebean_get_parent(), newValue);
    parent = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowEnvironment _ebean_get_env() {
    _ebean_intercept.preGetter(2);
    return env;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowEnvironment _ebean_getni_env() {
    return env;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_env(WorkFlowEnvironment newValue) {
    env = newValue;
    _ebean_intercept.setLoadedProperty(2);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_env(WorkFlowEnvironment newValue) {
    _ebean_intercept.preSetter(true, 2, _ebean_get_env(), newValue);
    env = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowStatus _ebean_get_status() {
    _ebean_intercept.preGetter(3);
    return status;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowStatus _ebean_getni_status() {
    return status;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_status(WorkFlowStatus newValue) {
    status = newValue;
    _ebean_intercept.setLoadedProperty(3);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_status(WorkFlowStatus newValue) {
    _ebean_intercept.preSetter(true, 3, _ebean_get_status(), newValue);
    status = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected Map _ebean_get_props() {
    _ebean_intercept.preGetter(4);
    return props;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected Map _ebean_getni_props() {
    return props;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_props(Map newValue) {
    props = newValue;
    _ebean_intercept.setLoadedProperty(4);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_props(Map newValue) {
    _ebean_intercept.preSetter(true, 4, _ebean_get_props(), newValue);
    props = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected Map _ebean_get_propsRefs() {
    _ebean_intercept.preGetter(5);
    return propsRefs;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected Map _ebean_getni_propsRefs() {
    return propsRefs;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_propsRefs(Map newValue) {
    propsRefs = newValue;
    _ebean_intercept.setLoadedProperty(5);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_propsRefs(Map newValue) {
    _ebean_intercept.preSetter(true, 5, _ebean_get_propsRefs(), newValue);
    propsRefs = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected JsonNode _ebean_get_nodesJson() {
    _ebean_intercept.preGetter(6);
    return nodesJson;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected JsonNode _ebean_getni_nodesJson() {
    return nodesJson;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_nodesJson(JsonNode newValue) {
    nodesJson = newValue;
    _ebean_intercept.setLoadedProperty(6);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_nodesJson(JsonNode newValue) {
    _ebean_intercept.preSetter(true, 6, _ebean_get_nodesJson(), newValue);
    nodesJson = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected JsonNode _ebean_get_connectionsJson() {
    _ebean_intercept.preGetter(7);
    return connectionsJson;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected JsonNode _ebean_getni_connectionsJson() {
    return connectionsJson;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_connectionsJson(JsonNode newValue) {
    connectionsJson = newValue;
    _ebean_intercept.setLoadedProperty(7);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_connectionsJson(JsonNode newValue) {
    _ebean_intercept.preSetter(true, 7, _ebean_get_connectionsJson(), newValue);
    connectionsJson = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowInputOutputPorts _ebean_get_inputOutputPorts() {
    _ebean_intercept.preGetter(8);
    return inputOutputPorts;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowInputOutputPorts _ebean_getni_inputOutputPorts() {
    return inputOutputPorts;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_inputOutputPorts(WorkFlowInputOutputPorts newValue) {
    inputOutputPorts = newValue;
    _ebean_intercept.setLoadedProperty(8);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_inputOutputPorts(WorkFlowInputOutputPorts newValue) {
    _ebean_intercept.preSetter(true, 8, _ebean_get_inputOutputPorts(), newValue);
    inputOutputPorts = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected JsonNode _ebean_get_oldData() {
    _ebean_intercept.preGetter(9);
    return oldData;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected JsonNode _ebean_getni_oldData() {
    return oldData;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_oldData(JsonNode newValue) {
    oldData = newValue;
    _ebean_intercept.setLoadedProperty(9);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_oldData(JsonNode newValue) {
    _ebean_intercept.preSetter(true, 9, _ebean_get_oldData(), newValue);
    oldData = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowConfigs _ebean_get_configs() {
    _ebean_intercept.preGetter(10);
    return configs;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowConfigs _ebean_getni_configs() {
    return configs;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_configs(WorkFlowConfigs newValue) {
    configs = newValue;
    _ebean_intercept.setLoadedProperty(10);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_configs(WorkFlowConfigs newValue) {
    _ebean_intercept.preSetter(true, 10, _ebean_get_configs(), newValue);
    configs = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowUI _ebean_get_ui() {
    _ebean_intercept.preGetter(11);
    return ui;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowUI _ebean_getni_ui() {
    return ui;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_ui(WorkFlowUI newValue) {
    ui = newValue;
    _ebean_intercept.setLoadedProperty(11);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_ui(WorkFlowUI newValue) {
    _ebean_intercept.preSetter(true, 11, _ebean_get_ui(), newValue);
    ui = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected WorkFlowDeployment _ebean_get_deployment() {
    _ebean_intercept.preGetter(12);
    return deployment;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected WorkFlowDeployment _ebean_getni_deployment() {
    return deployment;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_deployment(WorkFlowDeployment newValue) {
    deployment = newValue;
    _ebean_intercept.setLoadedProperty(12);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_deployment(WorkFlowDeployment newValue) {
    _ebean_intercept.preSetter(true, 12, _ebean_get_deployment(), newValue);
    deployment = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected User _ebean_get_updatedBy() {
    _ebean_intercept.preGetter(13);
    return updatedBy;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected User _ebean_getni_updatedBy() {
    return updatedBy;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_updatedBy(User newValue) {
    updatedBy = newValue;
    _ebean_intercept.setLoadedProperty(13);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_updatedBy(User newValue) {
    _ebean_intercept.preSetter(true, 13, _ebean_get_updatedBy(), newValue);
    updatedBy = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected User _ebean_get_createdBy() {
    _ebean_intercept.preGetter(14);
    return createdBy;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected User _ebean_getni_createdBy() {
    return createdBy;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_createdBy(User newValue) {
    createdBy = newValue;
    _ebean_intercept.setLoadedProperty(14);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_createdBy(User newValue) {
    _ebean_intercept.preSetter(true, 14, _ebean_get_createdBy(), newValue);
    createdBy = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected boolean _ebean_get_main() {
    _ebean_intercept.preGetter(15);
    return main;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected boolean _ebean_getni_main() {
    return main;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_main(boolean newValue) {
    main = newValue;
    _ebean_intercept.setLoadedProperty(15);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_main(boolean newValue) {
    _ebean_intercept.preSetter(true, 15, _ebean_get_main(), newValue);
    main = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected boolean _ebean_get_deployed() {
    _ebean_intercept.preGetter(16);
    return deployed;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected boolean _ebean_getni_deployed() {
    return deployed;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_deployed(boolean newValue) {
    deployed = newValue;
    _ebean_intercept.setLoadedProperty(16);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_deployed(boolean newValue) {
    _ebean_intercept.preSetter(true, 16, _ebean_get_deployed(), newValue);
    deployed = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected int _ebean_get_revision() {
    _ebean_intercept.preGetter(17);
    return revision;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected int _ebean_getni_revision() {
    return revision;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_revision(int newValue) {
    revision = newValue;
    _ebean_intercept.setLoadedProperty(17);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_revision(int newValue) {
    _ebean_intercept.preSetter(true, 17, _ebean_get_revision(), newValue);
    revision = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected boolean _ebean_get_deleted() {
    _ebean_intercept.preGetter(18);
    return deleted;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected boolean _ebean_getni_deleted() {
    return deleted;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_deleted(boolean newValue) {
    deleted = newValue;
    _ebean_intercept.setLoadedProperty(18);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_deleted(boolean newValue) {
    _ebean_intercept.preSetter(true, 18, _ebean_get_deleted(), newValue);
    deleted = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected long _ebean_get_version() {
    _ebean_intercept.preGetter(19);
    return version;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected long _ebean_getni_version() {
    return version;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_version(long newValue) {
    version = newValue;
    _ebean_intercept.setLoadedProperty(19);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_version(long newValue) {
    _ebean_intercept.preSetter(true, 19, _ebean_get_version(), newValue);
    version = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected Instant _ebean_get_updated() {
    _ebean_intercept.preGetter(20);
    return updated;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected Instant _ebean_getni_updated() {
    return updated;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_updated(Instant newValue) {
    updated = newValue;
    _ebean_intercept.setLoadedProperty(20);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_updated(Instant newValue) {
    _ebean_intercept.preSetter(true, 20, _ebean_get_updated(), newValue);
    updated = newValue;


  }

  /**
   * Get with pre-load all (if lazy loading bean) and invoke.
   */
  protected Instant _ebean_get_created() {
    _ebean_intercept.preGetter(21);
    return created;

  }

  /**
   * Get without pre-load or invoke.
   */
  protected Instant _ebean_getni_created() {
    return created;

  }

  /**
   * Internal method to set property value used for woven code.
   */
  protected void _ebean_setni_created(Instant newValue) {
    created = newValue;
    _ebean_intercept.setLoadedProperty(21);

  }

  /**
   * Set with pre-load (if lazy loading) and invoke (using method interception).
   */
  protected void _ebean_set_created(Instant newValue) {
    _ebean_intercept.preSetter(true, 21, _ebean_get_created(), newValue);
    created = newValue;


  }

  public Object _ebean_getField(int nr) {
    switch (nr) {
      case 0:
        return this.id;

      case 1:
        return this.parent;

      case 2:
        return this.env;

      case 3:
        return this.status;

      case 4:
        return this.props;

      case 5:
        return this.propsRefs;

      case 6:
        return this.nodesJson;

      case 7:
        return this.connectionsJson;

      case 8:
        return this.inputOutputPorts;

      case 9:
        return this.oldData;

      case 10:
        return this.configs;

      case 11:
        return this.ui;

      case 12:
        return this.deployment;

      case 13:
        return this.updatedBy;

      case 14:
        return this.createdBy;

      case 15:
        return this.main;

      case 16:
        return this.deployed;

      case 17:
        return this.revision;

      case 18:
        return this.deleted;

      case 19:
        return this.version;

      case 20:
        return this.updated;

      case 21:
        return this.created;

      default:
        throw new RuntimeException("Invalid index " + nr);
    }
  }

  public Object _ebean_getFieldIntercept(int nr) {
    switch (nr) {
      case 0:
        return _ebean_get_id();
      case 1:
        return _ebean_get_parent();
      case 2:
        return _ebean_get_env();
      case 3:
        return _ebean_get_status();
      case 4:
        return _ebean_get_props();
      case 5:
        return _ebean_get_propsRefs();
      case 6:
        return _ebean_get_nodesJson();
      case 7:
        return _ebean_get_connectionsJson();
      case 8:
        return _ebean_get_inputOutputPorts();
      case 9:
        return _ebean_get_oldData();
      case 10:
        return _ebean_get_configs();
      case 11:
        return _ebean_get_ui();
      case 12:
        return _ebean_get_deployment();
      case 13:
        return _ebean_get_updatedBy();
      case 14:
        return _ebean_get_createdBy();
      case 15:
        return _ebean_get_main();
      case 16:
        return _ebean_get_deployed();
      case 17:
        return _ebean_get_revision();
      case 18:
        return _ebean_get_deleted();
      case 19:
        return _ebean_get_version();
      case 20:
        return _ebean_get_updated();
      case 21:
        return _ebean_get_created();
      default:
        throw new RuntimeException("Invalid index " + nr);
    }
  }

  public void _ebean_setField(int nr, Object value) {
    switch (nr) {
      case 0:
        _ebean_setni_id((Long) value);
        return;
      case 1:
        _ebean_setni_parent((WorkFlowParent) value);
        return;
      case 2:
        _ebean_setni_env((WorkFlowEnvironment) value);
        return;
      case 3:
        _ebean_setni_status((WorkFlowStatus) value);
        return;
      case 4:
        _ebean_setni_props((Map) value);
        return;
      case 5:
        _ebean_setni_propsRefs((Map) value);
        return;
      case 6:
        _ebean_setni_nodesJson((JsonNode) value);
        return;
      case 7:
        _ebean_setni_connectionsJson((JsonNode) value);
        return;
      case 8:
        _ebean_setni_inputOutputPorts((WorkFlowInputOutputPorts) value);
        return;
      case 9:
        _ebean_setni_oldData((JsonNode) value);
        return;
      case 10:
        _ebean_setni_configs((WorkFlowConfigs) value);
        return;
      case 11:
        _ebean_setni_ui((WorkFlowUI) value);
        return;
      case 12:
        _ebean_setni_deployment((WorkFlowDeployment) value);
        return;
      case 13:
        _ebean_setni_updatedBy((User) value);
        return;
      case 14:
        _ebean_setni_createdBy((User) value);
        return;
      case 15:
        _ebean_setni_main((Boolean) value);
        return;
      case 16:
        _ebean_setni_deployed((Boolean) value);
        return;
      case 17:
        _ebean_setni_revision((Integer) value);
        return;
      case 18:
        _ebean_setni_deleted((Boolean) value);
        return;
      case 19:
        _ebean_setni_version((Long) value);
        return;
      case 20:
        _ebean_setni_updated((Instant) value);
        return;
      case 21:
        _ebean_setni_created((Instant) value);
        return;
      default:
        throw new RuntimeException("Invalid index " + nr);
    }
  }

  public void _ebean_setFieldIntercept(int nr, Object value) {
    switch (nr) {
      case 0:
        _ebean_set_id((Long) value);
        return;
      case 1:
        _ebean_set_parent((WorkFlowParent) value);
        return;
      case 2:
        _ebean_set_env((WorkFlowEnvironment) value);
        return;
      case 3:
        _ebean_set_status((WorkFlowStatus) value);
        return;
      case 4:
        _ebean_set_props((Map) value);
        return;
      case 5:
        _ebean_set_propsRefs((Map) value);
        return;
      case 6:
        _ebean_set_nodesJson((JsonNode) value);
        return;
      case 7:
        _ebean_set_connectionsJson((JsonNode) value);
        return;
      case 8:
        _ebean_set_inputOutputPorts((WorkFlowInputOutputPorts) value);
        return;
      case 9:
        _ebean_set_oldData((JsonNode) value);
        return;
      case 10:
        _ebean_set_configs((WorkFlowConfigs) value);
        return;
      case 11:
        _ebean_set_ui((WorkFlowUI) value);
        return;
      case 12:
        _ebean_set_deployment((WorkFlowDeployment) value);
        return;
      case 13:
        _ebean_set_updatedBy((User) value);
        return;
      case 14:
        _ebean_set_createdBy((User) value);
        return;
      case 15:
        _ebean_set_main((Boolean) value);
        return;
      case 16:
        _ebean_set_deployed((Boolean) value);
        return;
      case 17:
        _ebean_set_revision((Integer) value);
        return;
      case 18:
        _ebean_set_deleted((Boolean) value);
        return;
      case 19:
        _ebean_set_version((Long) value);
        return;
      case 20:
        _ebean_set_updated((Instant) value);
        return;
      case 21:
        _ebean_set_created((Instant) value);
        return;
      default:
        throw new RuntimeException("Invalid index " + nr);
    }
  }

  public boolean _ebean_isEmbeddedNewOrDirty() {
    // not an embedded bean
    return false;
  }

  public void _ebean_setEmbeddedLoaded() {

  }

  public Object _ebean_newInstance() {
    return new WorkFlow();

  }
}
