/*
 * Links a workflow parent to a WorkFlowLabel, one row for each label given, stored through Ebean.
 * Both constructors take the id from SequenceGeneratorLong, so a row has its key before saving.
 * getByParent reads back every link of one parent.
 */
package models.workflow.builder.labels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.noms.app.modules.SequenceGeneratorLong;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.WhenCreated;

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

import models.workflow.builder.WorkFlowParent;

import org.jetbrains.annotations.NotNull;

/**
 * A label given to a workflow.
 */
@Entity
@Table(name = "workflows_labels_items")
@DbComment("Labels given to workflows")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class WorkFlowLabelItem extends Model {

    /**
     * String key of up to 24 characters, generated in the constructors.
     */
    @Id
    @Column(name = "id", length = 24)
    private String id;

    /**
     * Hidden from JSON, so a serialised item shows its label but not its workflow.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "parent", referencedColumnName = "id")
    private WorkFlowParent parent;

    /**
     * Many items can share one WorkFlowLabel row; the join column holds the label's id.
     */
    @ManyToOne
    @JoinColumn(name = "label_id", referencedColumnName = "id")
    private WorkFlowLabel label;

    @JsonIgnore
    @Version
    private long version;

    /**
     * The row has a creation stamp but no modification stamp.
     */
    @WhenCreated
    private Instant created;

    public WorkFlowLabelItem() {
        this.setId(SequenceGeneratorLong.nextIdString());
    }

    public WorkFlowLabelItem(WorkFlowParent parent, WorkFlowLabel label) {
        this.setId(SequenceGeneratorLong.nextIdString());
        this.setParent(parent);
        this.setLabel(label);
    }

    @NotNull
    public static List<WorkFlowLabelItem> getByParent(WorkFlowParent parent) {
        // A parent without labels gives an empty list. Nothing here merges repeats, so a label
        // linked twice comes back twice.
        return DB.find(WorkFlowLabelItem.class)
                .where()
                .eq("parent", parent)
                .findList();
    }
}
