package models.workflow.builder.labels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.graphql.models.workflowinput.LabelsFilter;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Model;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

/**
 * A label that workflows can carry. The id is the label word itself ("imported", "samples", ...).
 */
@Entity
@Table(name = "workflows_labels")
@DbComment("Workflow labels")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
public class WorkFlowLabel extends Model {

    /**
     * The id is the label word, up to 64 characters. It is assigned, not generated, so two labels
     * with the same word are one row.
     */
    @Id
    @Column(name = "id", length = 64)
    private String id;

    @Column(name = "name", length = 128)
    private String name;

    @JsonIgnore
    @Version
    private long version;

    @WhenCreated
    private Instant created;

    @WhenModified
    private Instant updated;

    /**
     * The name starts equal to the id.
     */
    public WorkFlowLabel(String id) {
        this.setId(id);
        this.setName(id);
    }

    private static WorkFlowLabel getById(String id) {
        return DB.find(WorkFlowLabel.class, id);
    }

    /**
     * The label with this id, created when missing. Synchronized so that parallel imports with the
     * same label create it once.
     */
    @NotNull
    public static synchronized WorkFlowLabel getOrCreate(String id) {
        // The lookup and the save run under the class lock, so two callers in this process cannot
        // both see null and save the same id.
        WorkFlowLabel label = getById(id);
        if (label == null) {
            label = new WorkFlowLabel(id);
            label.save();
        }
        return label;
    }

    /**
     * Labels whose id or name contains the filter text, ordered by id. Pages are 1-based; a page
     * limit of 0 returns every match.
     */
    @NotNull
    public static List<WorkFlowLabel> getPage(@NotNull LabelsFilter filter) {
        ExpressionList<WorkFlowLabel> query = DB.find(WorkFlowLabel.class).where();
        String text = filter.getFilter();
        // Null or blank text matches every label. The text is trimmed and matched
        // case-insensitively.
        if (text != null && !text.isBlank()) {
            query.or(
                    Expr.icontains("id", text.trim()),
                    Expr.icontains("name", text.trim())
            );
        }
        // The fixed order by id keeps pages stable between calls.
        query.orderBy("id asc");
        if (filter.getPageLimit() > 0) {
            // Pages below 1 count as page 1. Example: page 3 with limit 20 starts at row 40 and
            // returns at most rows 40 to 59.
            int page = Math.max(filter.getPage(), 1);
            query.setFirstRow((page - 1) * filter.getPageLimit())
                    .setMaxRows(filter.getPageLimit());
        }
        return query.findList();
    }

    @Override
    public String toString() {
        return "WorkFlowLabel{id=" + id + "}";
    }
}
