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

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;

import models.system.StoredFile;
import models.workflow.builder.WorkFlowParent;

import org.jetbrains.annotations.NotNull;

/**
 * A stored file used by the nodes of a workflow. There is one asset per stored file; the places
 * where the workflow rows use it are its WorkFlowAssetUsage rows.
 */
@Entity
@Table(name = "workflows_assets")
@DbComment("Stored files used by a workflow")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class WorkFlowAsset extends Model {

    /**
     * The id is a string of up to 24 characters. Both constructors fill it from the sequence
     * generator, so a new asset has its id before it is saved.
     */
    @Id
    @Column(name = "id", length = 24)
    private String id;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "parent", referencedColumnName = "id")
    private WorkFlowParent parent;

    /**
     * Not exported: the export writes the stored files themselves.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "stored_file")
    private StoredFile storedFile;

    /**
     * Optimistic locking: saving a copy whose version is stale fails instead of overwriting a
     * newer row.
     */
    @JsonIgnore
    @Version
    private long version;

    @WhenCreated
    private Instant created;

    @WhenModified
    private Instant updated;

    public WorkFlowAsset() {
        this.setId(SequenceGeneratorLong.nextIdString());
    }

    public WorkFlowAsset(WorkFlowParent parent, StoredFile storedFile) {
        this.setId(SequenceGeneratorLong.nextIdString());
        this.setParent(parent);
        this.setStoredFile(storedFile);
    }

    /**
     * The asset of the stored file, null when the file is not an asset yet.
     */
    public static WorkFlowAsset getAssetByFileId(StoredFile storedFile) {
        // setMaxRows(1) keeps findOne from failing when several assets share the file. There is no
        // order, so which one comes back is not fixed.
        return DB.find(WorkFlowAsset.class)
                .where()
                .eq("storedFile", storedFile)
                .setMaxRows(1)
                .findOne();
    }

    @NotNull
    public static WorkFlowAsset createAsset(WorkFlowParent parent, StoredFile storedFile) {
        // Saved at once, so the asset has a row before any usage points at it.
        WorkFlowAsset asset = new WorkFlowAsset(parent, storedFile);
        asset.save();
        return asset;
    }

    @Override
    public String toString() {
        // Prints only the related ids, or null when unset.
        return "WorkFlowAsset{id=" + id
                + ", parent=" + (parent != null ? parent.getId() : null)
                + ", storedFile=" + (storedFile != null ? storedFile.getId() : null) + "}";
    }
}
