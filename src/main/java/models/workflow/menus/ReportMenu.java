/*
 * Persists report menus, each with a label and a view type, through Ebean. getById looks a menu up
 * by its key. getDefaultMenu returns the oldest GLOBAL menu, and creates and saves one labelled
 * DEFAULT_MENU_LABEL when there is none.
 */
package models.workflow.menus;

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
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

/**
 * A reports menu; its items are the published workflows.
 */
@Entity
@Table(name = "workflows_reports_menus")
@DbComment("Reports menus holding published workflows")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ReportMenu extends Model {

    /**
     * Label of the menu created when a workflow is published without naming a menu and no menu
     * exists yet.
     */
    private static final String DEFAULT_MENU_LABEL = "Reports";

    /**
     * String key of up to 24 characters, generated in the constructors.
     */
    @Id
    @Column(name = "id", length = 24)
    private String id;

    /**
     * Text shown for the menu, up to 128 characters.
     */
    @Column(name = "label", length = 128)
    private String label;

    /**
     * Stored in a column of three characters.
     */
    @Column(name = "view_type", length = 3)
    private ReportViewType viewType;

    @JsonIgnore
    @Version
    private long version;

    @WhenCreated
    private Instant created;

    @WhenModified
    private Instant updated;

    /**
     * Sets only the id; the label and the view type stay null.
     */
    public ReportMenu() {
        this.setId(SequenceGeneratorLong.nextIdString());
    }

    public ReportMenu(String label, ReportViewType viewType) {
        this.setId(SequenceGeneratorLong.nextIdString());
        this.setLabel(label);
        this.setViewType(viewType);
    }

    public static ReportMenu getById(String id) {
        // A null id returns null without a query, and an unknown id also gives null.
        if (id == null) {
            return null;
        }
        return DB.find(ReportMenu.class, id);
    }

    /**
     * The oldest global menu; a global menu "Reports" is created when there is none.
     */
    @NotNull
    public static synchronized ReportMenu getDefaultMenu() {
        // Taking the oldest GLOBAL menu keeps the same menu as the default while it exists, even
        // after newer GLOBAL menus are added.
        ReportMenu menu = DB.find(ReportMenu.class)
                .where()
                .eq("viewType", ReportViewType.GLOBAL)
                .orderBy("created asc")
                .setMaxRows(1)
                .findOne();
        // The method is synchronized on the class, so in this JVM callers run the find-and-create
        // step one at a time, and concurrent first calls create one menu.
        if (menu == null) {
            menu = new ReportMenu(DEFAULT_MENU_LABEL, ReportViewType.GLOBAL);
            menu.save();
        }
        return menu;
    }

    @Override
    public String toString() {
        // The view type is left out.
        return "ReportMenu{id=" + id + ", label=" + label + "}";
    }
}
