/*
 * Records where a workflow row uses an asset, as rows stored through Ebean. Each row links one
 * WorkFlowAsset to one WorkFlow at a node field path. Both constructors take a fresh id from
 * SequenceGeneratorLong, so a usage has its id before it is saved. createAsset builds and saves a
 * row in one call, and getWorkFlowAssetsUsage reads back the usages of one workflow row by its
 * numeric id.
 */
package models.workflow.builder.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.noms.app.modules.SequenceGeneratorLong;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;

import models.workflow.builder.WorkFlow;

import org.jetbrains.annotations.NotNull;

/**
 * One use of an asset by a workflow row (DEV, PROD or a revision), at a node field path
 * ("node/field/...").
 */
@Entity
@Table(name = "workflows_assets_usage")
@DbComment("Where the workflow rows use their assets")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class WorkFlowAssetUsage extends Model {

    /**
     * String key of up to 24 characters, set in the constructors rather than by the database, so
     * it is known before the first save.
     */
    @Id
    @Column(name = "id", length = 24)
    private String id;

    /**
     * Many usages can point at the same asset. Unlike the workflow link, the asset is kept in JSON
     * output.
     */
    @ManyToOne
    @JoinColumn(name = "asset_id", referencedColumnName = "id")
    private WorkFlowAsset asset;

    /**
     * Hidden from JSON. getWorkFlowAssetsUsage filters on the id behind this link.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "workflow_id", referencedColumnName = "id")
    private WorkFlow workFlow;

    /**
     * Node field path of up to 1024 characters.
     */
    @Column(name = "path", length = 1024)
    private String path;

    /**
     * Ebean's optimistic lock counter: saving a copy whose version is stale fails instead of
     * overwriting newer data.
     */
    @JsonIgnore
    @Version
    private long version;

    @WhenCreated
    private Instant created;

    @WhenModified
    private Instant updated;

    public WorkFlowAssetUsage() {
        this.setId(SequenceGeneratorLong.nextIdString());
    }

    public WorkFlowAssetUsage(WorkFlowAsset asset, WorkFlow workFlow, String path) {
        this.setId(SequenceGeneratorLong.nextIdString());
        this.setAsset(asset);
        this.setWorkFlow(workFlow);
        this.setPath(path);
    }

    /**
     * The usages of one workflow row (WorkFlow id).
     */
    @NotNull
    public static List<WorkFlowAssetUsage> getWorkFlowAssetsUsage(Long workFlowId) {
        // A workflow id with no usages gives an empty list, and the list has no set order.
        return DB.find(WorkFlowAssetUsage.class)
                .where()
                .eq("workFlow.id", workFlowId)
                .findList();
    }

    @NotNull
    public static WorkFlowAssetUsage createAsset(WorkFlowAsset asset, WorkFlow workFlow, String path) {
        // The row is saved before it is returned. Each call adds a new row, even for an asset,
        // workflow and path that already have one, because nothing here looks for an existing
        // usage.
        WorkFlowAssetUsage usage = new WorkFlowAssetUsage(asset, workFlow, path);
        usage.save();
        return usage;
    }
}
