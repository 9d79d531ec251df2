/*
 * Persists one entry of a report menu: a labelled link from a ReportMenu to a WorkFlowParent, kept
 * in the workflows_reports_menus_items table through Ebean. Static finders look items up by id, by
 * menu and workflow together, or by workflow alone. Instance methods report status for the linked
 * workflow from its PROD environment: whether its execution manager is running, when its last
 * execution was updated, and flags read from its current version and its deployment.
 */
package models.workflow.menus;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.Index;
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
import javax.persistence.Transient;
import javax.persistence.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "workflows_reports_menus_items")
public class ReportMenuItem extends Model {

    /**
     * A 24-character string key; both constructors fill it from SequenceGeneratorLong before
     * setting any other field.
     */
    @Id
    @Column(name = "id", length = 24)
    private String id;

    /**
     * Kept out of equals, hashCode and toString, so items compare by their own columns.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "parentid", referencedColumnName = "id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private ReportMenu parent;

    @Column(name = "label", length = 128)
    private String label;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "workflow_id", referencedColumnName = "id")
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private WorkFlowParent workFlow;

    /**
     * Ebean optimistic-lock counter, hidden from JSON output.
     */
    @Version
    @JsonIgnore
    private long version;

    /**
     * Set by Ebean on every update and indexed, like created below, which is set on insert.
     */
    @Index
    @WhenModified
    private Instant updated;

    @Index
    @WhenCreated
    private Instant created;

    /**
     * Not stored in the table, and Lombok leaves transient fields out of equals and hashCode.
     */
    @Transient
    public transient boolean moved = false;

    @Transient
    public transient boolean forDeletion = false;


    public ReportMenuItem() {
        this.setId(SequenceGeneratorLong.nextIdString());
    }

    public ReportMenuItem(ReportMenu menu, WorkFlowParent workFlow, String label) {
        this.setId(SequenceGeneratorLong.nextIdString());
        this.setParent(menu);
        this.setWorkFlow(workFlow);
        this.setLabel(label);
    }

    public static ReportMenuItem getMenuItemById(String id) {
        return DB.find(ReportMenuItem.class)
                .where().eq("id", id).findOne();
    }

    /**
     * True when one or more items link this menu to this workflow, so a count of 2 also gives
     * true.
     */
    public static boolean menuHasWorkFlow(ReportMenu menu, WorkFlowParent workFlow) {
        return DB.find(ReportMenuItem.class)
                .where()
                .eq("parent", menu)
                .eq("workFlow", workFlow)
                .findCount() > 0;
    }

    public static boolean workFlowHasMenuItem(WorkFlowParent workFlow) {
        return DB.find(ReportMenuItem.class)
                .where()
                .eq("workFlow", workFlow)
                .findCount() > 0;
    }

    /**
     * Ebean's findOne returns null when no item links this menu to this workflow.
     */
    public static ReportMenuItem getItemByWorkFlow(ReportMenu menu, WorkFlowParent workFlow) {
        return DB.find(ReportMenuItem.class)
                .where()
                .eq("parent", menu)
                .eq("workFlow", workFlow)
                .findOne();
    }

    /**
     * Returns an empty list rather than null when the workflow has no items.
     */
    @NotNull
    public static List<ReportMenuItem> getMenuItemsByWorkFlow(WorkFlowParent workflow) {
        return DB.find(ReportMenuItem.class)
                .where()
                .eq("workFlow", workflow)
                .findList();
    }

    @JsonIgnore
    public String parentId() {
        // An item with no menu gives a null id instead of failing.
        if (getParent() != null) {
            return getParent().getId();
        } else {
            return null;
        }
    }

    public boolean online() {
        // Only reads an existing PROD manager from the factory cache; when none is cached, the
        // item counts as offline.
        WorkFlowExecutionManager mgr = WorkFlowFactory.current.getIfPresent(this.getWorkFlow().getId(), WorkFlowEnvironment.PROD);
        return mgr != null && mgr.isRunning();
    }

    public Instant lastUsed() {
        // The updated time of the PROD execution stands for the last use; with no such execution
        // the result is null.
        WorkFlowExecution lastExecution = this.getWorkFlow().getExecutionByEnv(WorkFlowEnvironment.PROD);
        if (lastExecution != null) {
            return lastExecution.getUpdated();
        }
        return null;
    }

    public boolean hasTrialNodes() {
        WorkFlow workFlowEnv = this.getWorkFlow().current(WorkFlowEnvironment.PROD);
        return workFlowEnv.getUi().isHasTrialNodes();
    }

    public boolean hasInputForm() {
        return this.getWorkFlow().deployment().isHasInputForm();
    }
}
