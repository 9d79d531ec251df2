package models.workflow.builder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.core.defines.OrderDir;
import com.draradex.core.helpers.NSystem;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerDisplayType;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerFilter;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerStatus;
import com.draradex.workflow.graphql.models.workflowinput.WorkFlowInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerPublisher;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Model;
import io.ebean.PagedList;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.DbJson;
import io.ebean.annotation.Formula;
import io.ebean.annotation.Index;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import models.acl.ACLContainer;
import models.acl.defines.ACLObjectType;
import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.assets.WorkFlowAsset;
import models.workflow.builder.labels.WorkFlowLabel;
import models.workflow.builder.labels.WorkFlowLabelItem;
import models.workflow.builder.runtime.WorkFlowDeployment;
import models.workflow.builder.runtime.WorkFlowRuntime;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.WorkFlowExecutionStatus;
import models.workflow.menus.ReportMenuItem;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root of a workflow (table workflows). It holds the identity of the workflow (code, name,
 * category, labels, ACL) while the runtime holds the DEV and PROD workflow versions, their last
 * executions and the deployment.
 */
@Entity
@Table(name = "workflows")
@DbComment("Workflow parent, the root of each workflow")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
public class WorkFlowParent extends Model {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowParent.class);

    /**
     * Page size used when the manager filter gives no limit.
     */
    private static final int DEFAULT_PAGE_LIMIT = 25;

    /**
     * Null until the first save.
     */
    @Id
    @Column(name = "id")
    private Long id;

    @Index
    @Column(name = "code", length = 255)
    private String code;

    @Index
    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", length = 2000)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "category", length = 32)
    private WorkFlowCategory category;

    @Index
    @Column(name = "deleted")
    private boolean deleted;

    @DbJson
    @Column(name = "acl")
    private ACLContainer acl;

    /**
     * Created after the parent's first save, so it is null until CreateEdit's update; current and
     * getExecutionByEnv need it set.
     */
    @OneToOne
    @JoinColumn(name = "runtime", referencedColumnName = "id")
    @JsonIgnore
    private WorkFlowRuntime runtime;

    /**
     * Every workflow row (DEV, PROD and revisions) of this parent. Not exported: the export writes
     * the DEV and PROD workflows to their own files.
     */
    @OneToMany(mappedBy = "parent")
    @JsonIgnore
    private List<WorkFlow> children;

    @OneToMany(mappedBy = "parent")
    private List<WorkFlowLabelItem> labels;

    @OneToMany(mappedBy = "parent")
    private List<WorkFlowAsset> assets;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "created_by", referencedColumnName = "userid")
    private User createdBy;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "updated_by", referencedColumnName = "userid")
    private User updatedBy;

    /**
     * Read only, true when the workflow is in at least one report menu; used for sorting the
     * manager list (WorkFlowSortBy.HASREPORT).
     */
    @JsonIgnore
    @Formula(select = "(case when exists (select 1 from workflows_reports_menus_items ri "
            + "where ri.workflow_id = ${ta}.id) then true else false end)")
    private boolean hasReport;

    /**
     * Optimistic lock: Ebean bumps this on every update and rejects an update made from a stale
     * copy.
     */
    @JsonIgnore
    @Version
    private long version;

    @Index
    @WhenCreated
    private Instant created;

    @Index
    @WhenModified
    private Instant updated;

    /**
     * Filled by initBeanPerms for the given user.
     */
    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    public transient boolean aclRead;

    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    public transient boolean aclMod;

    @JsonIgnore
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    public transient boolean aclChgperm;

    /**
     * Filled by initBeanAllowed: the subjects the user holds on this workflow.
     */
    @JsonIgnore
    @Transient
    @Setter(AccessLevel.NONE)
    private transient List<ACLSubject> allowed;

    /**
     * Runs after every insert and update, so CreateEdit queues the workflow twice (save, then the
     * update with the runtime).
     */
    @PostPersist
    @PostUpdate
    public void postPersist() {
        ManagerPublisher.addWorkFlowToQueue(this.getId());
    }

    //
    // ---- Finders
    //

    /**
     * Deleted workflows are returned too; callers check isDeleted().
     */
    public static WorkFlowParent getById(Long id) {
        // A null id gives null instead of a lookup.
        if (id == null) {
            return null;
        }
        return DB.find(WorkFlowParent.class, id);
    }

    /**
     * Deployed workflows whose last PROD execution is marked recoverable.
     */
    @NotNull
    public static List<WorkFlowParent> getRecoverable() {
        return DB.find(WorkFlowParent.class)
                .where()
                .eq("deleted", false)
                .eq("runtime.deployed", true)
                .eq("runtime.prodExecution.recoverable", true)
                .findList();
    }

    /**
     * Case-insensitive and over non deleted rows only: a deleted workflow's name can be reused,
     * and "Sales" blocks "sales".
     */
    public static boolean is_name_available(String name) {
        return DB.find(WorkFlowParent.class)
                .where()
                .eq("deleted", false)
                .ieq("name", name)
                .findCount() == 0;
    }

    /**
     * Codes stay unique over deleted workflows too.
     */
    public static boolean is_id_available(String code) {
        // Exact, case-sensitive match; generated codes are upper case.
        return DB.find(WorkFlowParent.class)
                .where()
                .eq("code", code)
                .findCount() == 0;
    }

    /**
     * True for any existing code, deleted workflows included.
     */
    public static boolean code_was_imported(String code) {
        return !is_id_available(code);
    }

    /**
     * A random upper case code of the given length that no workflow uses yet.
     */
    public static String generateSequenceCode(int length) {
        // Retries until a free code comes up; there is no limit on the number of tries.
        String code = NSystem.getRandomIdentifier(length).toUpperCase();
        while (!is_id_available(code)) {
            code = NSystem.getRandomIdentifier(length).toUpperCase();
        }
        return code;
    }

    /**
     * One page of the non deleted workflows for the manager. Pages are 1-based.
     *
     * @param onlyIds not used: every caller passes null
     */
    @NotNull
    public static PagedList<WorkFlowParent> getPagedWorkFlows(User user,
                                                              @NotNull WorkFlowManagerFilter filter,
                                                              Collection<Long> onlyIds) {
        // Every condition below is ANDed: tab DEPLOYED with status UN_DEPLOYED gives an empty
        // page.
        ExpressionList<WorkFlowParent> query = DB.find(WorkFlowParent.class)
                .where()
                .eq("deleted", false);

        if (filter.getTab() == WorkFlowManagerFilter.ManagerTab.DEPLOYED) {
            query.eq("runtime.deployed", true);
        }

        if (filter.getDisplay() == WorkFlowManagerDisplayType.ME) {
            query.eq("createdBy", user);
        } else if (filter.getDisplay() == WorkFlowManagerDisplayType.PENDING_UPDATE) {
            // Runs its own SQL query first and filters by the ids it returns.
            query.idIn(getPendingUpdateIds());
        }

        WorkFlowManagerStatus status = filter.getStatus();
        if (status == WorkFlowManagerStatus.DEPLOYED) {
            query.eq("runtime.deployed", true);
        } else if (status == WorkFlowManagerStatus.UN_DEPLOYED) {
            query.eq("runtime.deployed", false);
        } else if (status == WorkFlowManagerStatus.LIVE) {
            // LIVE does not require the workflow to be deployed.
            query.eq("runtime.prodExecution.status", WorkFlowExecutionStatus.LIVE);
        } else if (status == WorkFlowManagerStatus.OFFLINE) {
            // The null test is needed because a missing PROD execution has no status, and a
            // not-equal test on it alone would drop those rows.
            query.eq("runtime.deployed", true)
                    .or(
                            Expr.isNull("runtime.prodExecution"),
                            Expr.ne("runtime.prodExecution.status", WorkFlowExecutionStatus.LIVE)
                    );
        }

        String search = filter.getSearch();
        if (search != null && !search.isBlank()) {
            // Both use the trimmed search and match anywhere, ignoring case; they are ORed with
            // each other and ANDed with the rest.
            query.or(
                    Expr.icontains("name", search.trim()),
                    Expr.icontains("code", search.trim())
            );
        }

        // id as a second key, in the same direction, keeps row order stable across pages when sort
        // values tie.
        String direction = (filter.getOrder() == OrderDir.DESC) ? " desc" : " asc";
        String sortPath = sortPath(filter.getSortBy());
        // Limits of 0 or less fall back to 25 and pages below 1 count as 1. Example: limit 25,
        // page 3 starts at row 50.
        int limit = filter.getLimit() > 0 ? filter.getLimit() : DEFAULT_PAGE_LIMIT;
        int page = Math.max(filter.getPage(), 1);

        return query
                .orderBy(sortPath + direction + ", id" + direction)
                .setFirstRow((page - 1) * limit)
                .setMaxRows(limit)
                .findPagedList();
    }

    /**
     * The property path to sort the manager list by. Status and deployed are read from the
     * runtime, which holds them since the DEV/PROD split.
     */
    private static String sortPath(WorkFlowSortBy sortBy) {
        // A null sort uses the default sort's property.
        if (sortBy == null) {
            return WorkFlowSortBy.DEFAULT.getValue();
        }
        switch (sortBy) {
            case STATUS:
                return "runtime.prodExecution.status";
            case DEPLOYED:
                return "runtime.deployed";
            default:
                return sortBy.getValue();
        }
    }

    /**
     * Ids of deployed workflows whose DEV revision differs from the deployed PROD revision.
     */
    @NotNull
    private static List<Long> getPendingUpdateIds() {
        // Native SQL on the table names: r.parent is the parent id, and only deployed runtimes
        // whose DEV and PROD rows differ in rev count.
        String sql = "select r.parent from workflows_runtime r"
                + " join workflows_c d on d.id = r.dev_workflow"
                + " join workflows_c p on p.id = r.prod_workflow"
                + " where r.deployed = ? and d.rev <> p.rev";
        return DB.sqlQuery(sql).setParameter(1, true).mapToScalar(Long.class).findList();
    }

    //
    // ---- Create
    //

    /**
     * Creates a workflow from the input: the parent is saved and its runtime (with empty DEV and
     * PROD workflows) created.
     *
     * @param existing not used: the only caller passes null
     */
    @NotNull
    public static WorkFlowParent CreateEdit(WorkFlowParent existing, User user, @NotNull WorkFlowInput input) {
        // A blank code gets a generated 6-character one; a given code is trimmed and must be
        // unused, deleted workflows included.
        String code = input.getCode();
        if (code == null || code.isBlank()) {
            code = generateSequenceCode(6);
        } else if (!is_id_available(code.trim())) {
            throw new IllegalArgumentException("The workflow code '" + code + "' is already used.");
        }

        WorkFlowParent parent = new WorkFlowParent();
        parent.setCode(code.trim());
        parent.setName(input.getName());
        parent.setDescription(input.getDescription());
        parent.setCategory(input.getCategory());
        parent.setCreatedBy(user);
        parent.setUpdatedBy(user);
        parent.setAcl(ACLContainer.getSystemDefault());
        // Saved first so the parent has an id for the runtime to point to; the update then stores
        // the runtime link.
        parent.save();

        WorkFlowRuntime runtime = WorkFlowRuntime.create(parent, user);
        parent.setRuntime(runtime);
        parent.update();

        log.info("Created workflow #{}, code: {}, name: {}", parent.getId(), parent.getCode(), parent.getName());
        return parent;
    }

    //
    // ---- Runtime
    //

    /**
     * The current workflow of the environment (the DEV or the PROD version).
     */
    public WorkFlow current(@NotNull WorkFlowEnvironment env) {
        // Throws NullPointerException when the runtime is null; deployed() checks for that case.
        return this.getRuntime().getWorkFlowByEnv(env);
    }

    /**
     * The last execution of the environment, null when there is none.
     */
    public WorkFlowExecution getExecutionByEnv(@NotNull WorkFlowEnvironment env) {
        return this.getRuntime().getExecutionByEnv(env);
    }

    public boolean deployed() {
        return this.getRuntime() != null && this.getRuntime().isDeployed();
    }

    /**
     * The deployment, null when the workflow is not deployed.
     */
    public WorkFlowDeployment deployment() {
        return deployed() ? this.getRuntime().getDeployment() : null;
    }

    /**
     * The builder session that a user holds open on this workflow, null when nobody does.
     */
    public WorkFlowSession lockedBy() {
        // Null when the factory has not been started.
        if (WorkFlowFactory.current == null) {
            return null;
        }
        WorkFlowSession session = WorkFlowFactory.current.getSessionLoader().getIfPresentByWorkFlowId(this.getId());
        // A session with no user does not count as a lock.
        if (session != null && session.hasUser()) {
            return session;
        }
        return null;
    }

    /**
     * Folder of this workflow's files (session log, dumps of nodes that failed to load).
     */
    @JsonIgnore
    public String getWorkingDir() {
        return WorkFlowSession.getWorkingDir(this.getId());
    }

    //
    // ---- Delete
    //

    /**
     * Removes the workflow from the report menus, deletes all its executions and marks the
     * workflow rows and the parent as deleted. The caller makes sure no manager is running.
     */
    public void deleteWorkFlow(@NotNull WorkFlowFactory workFlowFactory, User user,
                               @NotNull WorkFlowSession session) throws InterruptedException {
        session.info(user, "Deleting workflow #{} {} ...", this.getId(), this.getName());

        // Report menu items are deleted outright, unlike the workflow rows, which are only marked.
        for (ReportMenuItem item : ReportMenuItem.getMenuItemsByWorkFlow(this)) {
            item.delete();
            session.info(user, "- Removed report menu item {} (Menu: {})", item.getId(), item.parentId());
        }

        // The runtime links to the last executions, they are cleared before the executions go.
        if (this.getRuntime() != null) {
            this.getRuntime().markAsDeleted(user, session);
        }

        WorkFlowExecution.deleteWorkFlowExecutions(workFlowFactory, user, session, this);

        // Rows already marked are skipped, so they get no extra update.
        for (WorkFlow workFlow : WorkFlow.getByParent(this)) {
            if (!workFlow.isDeleted()) {
                workFlow.setDeleted(true);
                workFlow.update();
            }
        }

        // The parent is marked last, after all its rows; its update queues it for the manager
        // through postPersist.
        this.setDeleted(true);
        this.setUpdatedBy(user);
        this.update();
        session.info(user, "Deleted workflow #{} {}.", this.getId(), this.getName());
    }

    //
    // ---- Labels
    //

    /**
     * Adds the labels of labelIds that the workflow does not have yet, creating missing labels.
     *
     * @param removeMissing also removes the labels of the workflow that are not in labelIds
     * @param updateParent  not used: every caller passes false
     * @return true when the labels of the workflow changed
     */
    public boolean updateLabels(@NotNull Logger logger, Set<String> labelIds,
                                boolean removeMissing, boolean updateParent) {
        // Trimmed, non blank and distinct, in the caller's order: [" ops", "ops", ""] becomes
        // ["ops"].
        Set<String> wanted = new LinkedHashSet<>();
        if (labelIds != null) {
            for (String labelId : labelIds) {
                if (labelId != null && !labelId.isBlank()) {
                    wanted.add(labelId.trim());
                }
            }
        }

        boolean changed = false;
        Set<String> existing = new HashSet<>();
        // Stored label ids are compared as they are, while wanted ids are trimmed.
        for (WorkFlowLabelItem item : WorkFlowLabelItem.getByParent(this)) {
            String labelId = item.getLabel().getId();
            // Without removeMissing, labels not in labelIds stay.
            if (removeMissing && !wanted.contains(labelId)) {
                item.delete();
                changed = true;
                logger.info("Removed label {} from workflow {}", labelId, this.getId());
            } else {
                existing.add(labelId);
            }
        }

        for (String labelId : wanted) {
            if (existing.contains(labelId)) {
                continue;
            }
            // Creates the label when none has this id.
            WorkFlowLabel label = WorkFlowLabel.getOrCreate(labelId);
            new WorkFlowLabelItem(this, label).save();
            changed = true;
            logger.info("Added label {} to workflow {}", labelId, this.getId());
        }

        if (changed) {
            // Reloads the labels list only when items were added or removed.
            DB.refreshMany(this, "labels");
        }
        return changed;
    }

    //
    // ---- ACL
    //

    /**
     * Sets aclRead, aclMod and aclChgperm for the given subjects and user.
     */
    public void initBeanPerms(User user, ACLSubject... subjects) {
        // Subjects other than the three are ignored; a flag whose subject is not passed keeps its
        // value, false by default.
        for (ACLSubject subject : subjects) {
            boolean granted = hasPerm(user, subject);
            switch (subject) {
                case B2DATA_READ:
                    this.aclRead = granted;
                    break;
                case B2DATA_MOD:
                    this.aclMod = granted;
                    break;
                case B2DATA_CHGPERM:
                    this.aclChgperm = granted;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills allowed with the subjects of the object type (named TYPE_...) that the user holds on
     * this workflow.
     */
    public void initBeanAllowed(@NotNull ACLObjectType type, User user) {
        List<ACLSubject> granted = new ArrayList<>();
        // Example: a type named "B2DATA" gives the prefix "B2DATA_", which matches "B2DATA_READ".
        String prefix = type.name() + "_";
        for (ACLSubject subject : ACLSubject.values()) {
            if (subject.name().startsWith(prefix) && hasPerm(user, subject)) {
                granted.add(subject);
            }
        }
        // Replaces the earlier list rather than adding to it.
        this.allowed = granted;
    }

    private boolean hasPerm(User user, ACLSubject subject) {
        try {
            // Any failure in the check counts as no permission.
            return ACLPermissionCheck.permCheck(this, user, subject, true);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "WorkFlowParent{id=" + id + ", code=" + code + ", name=" + name + "}";
    }
}
