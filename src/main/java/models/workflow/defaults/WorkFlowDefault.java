/*
 * Stores the input form values and view settings that a user saved for a workflow parent, with
 * both kept in JSONB columns. The three-argument constructor prepares an unsaved USER row, and the
 * caller fills it and saves it. getUserDefault returns the newest USER row for that workflow and
 * user that is not flagged deleted. Setting the deleted flag therefore hides a row from that
 * lookup, and a row created later takes its place.
 */
package models.workflow.defaults;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.builtin.triggers.inputform.models.settings.InputFormViewSettings;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;

import models.users.User;
import models.workflow.builder.WorkFlowParent;

/**
 * Input form values and view settings that a user saved as defaults for a workflow. Clearing the
 * defaults marks the row as deleted; the next save creates a new row.
 */
@Entity
@Table(name = "workflows_defaults")
@DbComment("Input form defaults saved per workflow and user")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class WorkFlowDefault extends Model {

    /**
     * String key of up to 24 characters, generated in the constructors.
     */
    @Id
    @Column(name = "id", length = 24)
    private String id;

    /**
     * The workflow_id column refers to a WorkFlowParent, not to a single workflow row.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "workflow_id", referencedColumnName = "id")
    private WorkFlowParent workFlow;

    @Column(name = "name", length = 255)
    private String name;

    /**
     * Indexed because getUserDefault filters on it.
     */
    @Index
    @Column(name = "type", length = 16)
    private WorkFlowDefaultType type;

    /**
     * Joins on the userid column of the users table, not on a column named id.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "userid")
    private User user;

    /**
     * Whole view settings object stored as one JSONB value.
     */
    @DbJsonB
    @Column(name = "settings")
    private InputFormViewSettings settings;

    /**
     * Map from a string key to a NodePropertyValue, written as one JSONB document to the
     * default_values column.
     */
    @DbJsonB
    @Column(name = "default_values")
    private Map<String, NodePropertyValue> values;

    /**
     * Indexed flag. getUserDefault only returns rows where it is false.
     */
    @Index
    @Column(name = "deleted")
    private boolean deleted;

    /**
     * Ebean's optimistic lock counter, hidden from JSON.
     */
    @JsonIgnore
    @Version
    private long version;

    @WhenCreated
    private Instant created;

    @WhenModified
    private Instant updated;

    /**
     * Sets only the id; workflow, user, type, settings and values stay null.
     */
    public WorkFlowDefault() {
        this.setId(SequenceGeneratorLong.nextIdString());
    }

    /**
     * New USER defaults, not saved yet, with empty settings and values.
     */
    public WorkFlowDefault(WorkFlowParent workFlow, String name, User user) {
        // Settings and values start empty rather than null, so callers can add entries without a
        // null check.
        this.setId(SequenceGeneratorLong.nextIdString());
        this.setWorkFlow(workFlow);
        this.setName(name);
        this.setUser(user);
        this.setType(WorkFlowDefaultType.USER);
        this.setSettings(new InputFormViewSettings());
        this.setValues(new HashMap<>());
    }

    public static WorkFlowDefault getById(String id) {
        // A null id returns null without querying the database.
        if (id == null) {
            return null;
        }
        // An unknown id also gives null.
        return DB.find(WorkFlowDefault.class, id);
    }

    /**
     * The user's current (not deleted) defaults of the workflow, null when there are none.
     */
    public static WorkFlowDefault getUserDefault(WorkFlowParent workFlow, User user) {
        // Sorting newest first and taking one row means that the latest row wins when several live
        // USER rows exist for the same workflow and user.
        return DB.find(WorkFlowDefault.class)
                .where()
                .eq("workFlow", workFlow)
                .eq("user", user)
                .eq("type", WorkFlowDefaultType.USER)
                .eq("deleted", false)
                .orderBy("created desc")
                .setMaxRows(1)
                .findOne();
    }
}
