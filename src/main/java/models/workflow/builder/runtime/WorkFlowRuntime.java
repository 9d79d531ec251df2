/*
 * Ebean entity that keeps, for one workflow parent, a DEV and a PROD workflow, the last execution
 * of each environment, and a deployed flag with JSONB deployment data. create builds a runtime
 * whose constructor saves a new workflow per environment, then persists the runtime.
 * updateWorkFlow swaps in a workflow and flags the replaced one deleted, while
 * createExecutionByEnv saves a new execution and records it as its environment's last execution
 * through updateLastExecutionInParent. The updateDeployment overloads and removeProdExecution
 * replace or clear deployment state, and getExecutionUsed looks a runtime up by either execution
 * slot.
 */
package models.workflow.builder.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.core.session.WorkFlowSession;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Model;
import io.ebean.annotation.Cache;
import io.ebean.annotation.DbComment;
import io.ebean.annotation.DbDefault;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkFlow Runtime tracks the latest executions method, meaning we will have active workflow to execute.
 */
@SuppressWarnings("Duplicates")
@Data
@NoArgsConstructor
@Entity
@Table(name = "workflows_runtime")
@Cache(enableQueryCache = true)
@JsonIgnoreProperties( ignoreUnknown = true)
@DbComment("Workflow Parent Runtime to store ethe last executions usage")
public class WorkFlowRuntime extends Model {

	private static final Logger log = LoggerFactory.getLogger(WorkFlowRuntime.class);

	@Id
	@Column(name = "id")
	private Long id;

	/**
	 * Lazily loaded owning parent with a database default of 0, kept out of JSON, equals, hashCode
	 * and toString so serializing or comparing a runtime does not load the parent.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumn(name = "parent", referencedColumnName = "id")
	@JsonIgnore
	@DbDefault("0")
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private WorkFlowParent parent;

	/**
	 * No Lombok setter, so the workflow slots change only through updateWorkFlow, which also
	 * retires the replaced workflow.
	 */
	@OneToOne
	@JoinColumn(name = "dev_workflow", referencedColumnName = "id")
	@JsonIgnore
	@Setter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private WorkFlow devWorkFlow;

	/**
	 * Last DEV execution; it is cleared by markAsDeleted, deleteExecutionFromWorkFlowLast, and
	 * replaced by updateLastExecutionInParent.
	 */
	@OneToOne
	@JoinColumn(name = "dev_exec", referencedColumnName = "id")
	@JsonIgnore
	@Setter
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private WorkFlowExecution devExecution;

	@OneToOne
	@JoinColumn(name = "prod_workflow", referencedColumnName = "id")
	@JsonIgnore
	@Setter(AccessLevel.NONE)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private WorkFlow prodWorkFlow;

	@OneToOne
	@JoinColumn(name = "prod_exec", referencedColumnName = "id")
	@JsonIgnore
	@Setter
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private WorkFlowExecution prodExecution;

	/**
	 * Indexed so deployed runtimes can be queried; both updateDeployment overloads set it.
	 */
	@Index
	@Column(name = "deployed")
	@Setter
	private boolean deployed;

	/**
	 * Stored as a JSONB column; a new runtime starts with an empty WorkFlowDeployment, and
	 * undeploying resets it to an empty one again.
	 */
	@DbJsonB
	@Column(name = "deploy_data")
	private WorkFlowDeployment deployment;

	/**
	 * Optimistic-locking version that Ebean checks and bumps on each update, so a stale instance
	 * fails to update.
	 */
	@Version
	private long version;

	@WhenModified
	private Instant updated;

	@WhenCreated
	private Instant created;

	/**
	 * Each workflow is saved before it is attached, and each updateWorkFlow call ends in save(),
	 * so the runtime row is already written here; the slots start null, so no deletion happens.
	 */
	private WorkFlowRuntime(WorkFlowParent parent, User user) {
		setParent(parent);
		setDeployment(new WorkFlowDeployment());
		updateWorkFlow(WorkFlowEnvironment.DEV,
				createWorkFlowByEnv(parent, WorkFlowEnvironment.DEV, user));
		updateWorkFlow(WorkFlowEnvironment.PROD,
				createWorkFlowByEnv(parent, WorkFlowEnvironment.PROD, user));
	}

	/**
	 * The extra save() after construction persists anything set since the last save inside the
	 * constructor.
	 */
	public static @NotNull WorkFlowRuntime create(WorkFlowParent parent, User user) {
		WorkFlowRuntime runtime = new WorkFlowRuntime(parent, user);
		runtime.save();
		log.info("Created runtime for {}", parent.getName());
		return runtime;
	}

	/*
	If workflow is being replaced - we delete the older one
	 */
	public void updateWorkFlow(@NotNull WorkFlowEnvironment env, WorkFlow workFlow) {
		// Only PROD takes the first branch; any other environment replaces the DEV workflow.
		if ( env.equals(WorkFlowEnvironment.PROD) ) {
			// We update the prod workflow
			if (getProdWorkFlow() != null && !getProdWorkFlow().getId().equals(workFlow.getId())) {
				// Keep in DB only the last workflow
				getProdWorkFlow().setDeleted(true);
				getProdWorkFlow().update();
				log.info("Marked old prod workflow as deleted: {}", getProdWorkFlow().getId());
			}
			// We mark that we have new prodWorkflow
			this.prodWorkFlow = workFlow;
		} else {
			// We update the dev workflow
			if (getDevWorkFlow() != null && !getDevWorkFlow().getId().equals(workFlow.getId())) {
				// Keep in DB only the last workflow
				getDevWorkFlow().setDeleted(true);
				getDevWorkFlow().update();
				log.info("Marked old prod workflow as deleted: {}", getDevWorkFlow().getId());
			}
			// We mark that we have new devWorkflow
			this.devWorkFlow = workFlow;
		}

		// The runtime is saved after every swap, so the new reference is stored right away.
		this.save();
	}

	/**
	 * Only the two last-execution links are cleared; workflows, deployment data and the deployed
	 * flag stay as they are.
	 */
	public void markAsDeleted(User user, @NotNull WorkFlowSession session) {
		this.setDevExecution(null);
		this.setProdExecution(null);
		this.update();
		session.info(user, "Marked runtime {}, workflow: {}", getId(), getParent().getId());
	}

	public static @NotNull WorkFlow createWorkFlowByEnv(WorkFlowParent parent,
														@NotNull WorkFlowEnvironment env, User user) {
		WorkFlow workFlow = new WorkFlow(parent, env);
		workFlow.setUpdatedBy(user);
		workFlow.setCreatedBy(user);
		workFlow.save();
		log.info("Created a new WorkFlow builder object: #{}, Env: {}",
				workFlow.getId(), env);
		return workFlow;
	}

	public @NotNull WorkFlowExecution createExecutionByEnv(WorkFlowEnvironment env, User user, int revision) {
		WorkFlowExecution execution = new WorkFlowExecution(this.getParent(), env, user);
		// A positive revision is used as given; zero or less falls back to the environment's
		// workflow revision, so revision 0 with a PROD workflow at revision 3 gives 3, while
		// revision 5 gives 5.
		execution.setRevision(revision > 0 ? revision : this.getWorkFlowByEnv(env).getRevision());
		execution.resetLogger();
		// The execution is saved first so it has an id before updateLastExecutionInParent compares
		// and links it.
		execution.updateAll();
		updateLastExecutionInParent(env, execution, execution.logger());
		log.info("Created new execution {}, (Env: {})",
				execution.getId(), execution.getEnv());

		return execution;
	}

	public WorkFlow getWorkFlowByEnv(@NotNull WorkFlowEnvironment env) {
		return env.equals(WorkFlowEnvironment.PROD) ? this.getProdWorkFlow() : this.getDevWorkFlow();
	}

	public WorkFlowExecution getExecutionByEnv(@NotNull WorkFlowEnvironment env) {
		return env.equals(WorkFlowEnvironment.PROD) ? this.getProdExecution() : this.getDevExecution();
	}

	/*
	Delete the execution from the Last recorded executions in the WorkFlow
	 */
	public void deleteExecutionFromWorkFlowLast(WorkFlowSession session, User user, @NotNull WorkFlowExecution execution) {
		WorkFlowExecution prodExec = this.getProdExecution();
		WorkFlowExecution devExec = this.getDevExecution();

		// The two checks are independent, so an execution held in both slots is removed from both,
		// with one update each.
		if ( prodExec != null && prodExec.getId().equals(execution.getId()) ) {
			// Found the execution, Delete
			this.setProdExecution(null);
			this.update();
			session.info(user, "- Removed execution {} from last PROD execution.", execution.getId());
		}

		if ( devExec != null && devExec.getId().equals(execution.getId()) ) {
			// Found the execution, Delete
			this.setDevExecution(null);
			this.update();
			session.info(user, "- Removed execution {} from last DEV execution.", execution.getId());
		}
	}

	/*
	Updates the last recorded execution of the given env
	 */
	private void updateLastExecutionInParent(@NotNull WorkFlowEnvironment env, @NotNull WorkFlowExecution execution,
											 Logger logger) {
		// Rejects linking an execution to the wrong environment's slot.
		if ( !execution.getEnv().equals(env) ) {
			throw new RuntimeException("Execution env does not match the env of the runtime");
		}
		if ( env.equals(WorkFlowEnvironment.PROD) ) {
			// Update the last PROD execution
			WorkFlowExecution lastExec = getProdExecution();
			// Writes only when the stored execution differs by id, so recording the same execution
			// twice does no update; with no previous one the log shows an empty id.
			if (lastExec == null || !lastExec.getId().equals(execution.getId())) {
				setProdExecution(execution);
				this.update();
				logger.info("Changing last execution to {} (Previous: {})",
						execution.getId(), lastExec != null ? lastExec.getId() : "");
			}
		} else if ( env.equals(WorkFlowEnvironment.DEV) ){
			// Update the last DEV execution
			WorkFlowExecution lastExec = getDevExecution();
			if (lastExec == null || !lastExec.getId().equals(execution.getId())) {
				setDevExecution(execution);
				this.update();
				logger.info("Changing dev execution to {} (Previous: {})",
						execution.getId(), lastExec != null ? lastExec.getId() : "");
			}
		}
	}


	/**
	 * Always marks the runtime deployed and replaces its deployment data, with no touch to
	 * executions or revisions.
	 */
	public void updateDeployment(@NotNull WorkFlowSession session, User user, WorkFlowDeployment deployment) {
		this.setDeployed(true);
		this.setDeployment(deployment);
		this.update();
		session.info(user, "Deployment updated");
	}

	public void updateDeployment(@NotNull WorkFlowSession session, User user, boolean deploy,
							boolean isNewExecution, WorkFlowDeployment deployment) {
		// Undeploying clears the deployment, drops the last PROD execution and sets the PROD
		// workflow revision to 0, so a PROD workflow must exist here.
		if ( !deploy ) {
			setDeployed(false);
			this.setDeployment(new WorkFlowDeployment());
			removeProdExecution(session, user);
			getProdWorkFlow().setRevision(0); // Revert revision back to 0
			getProdWorkFlow().update();
			session.info(user, "Deployment removed");
		} else {
			// When redeploying with a new execution, the old PROD execution link is dropped so it
			// is not reused under the new deployment.
			if ( isNewExecution ) {
				removeProdExecution(session, user);
				session.info(user, "Removing the last execution that is saved from previous deployment, new execution will be created");
			}
			setDeployed(true);
			this.setDeployment(deployment);
		}
		// This final update stores the deployed flag and deployment data for both branches;
		// removeProdExecution has already saved once.
		this.update();
	}


	private void removeProdExecution(@NotNull WorkFlowSession session, User user) {
		// The empty string is only for the log message when there was no PROD execution.
		String execId = getProdExecution() != null ? getProdExecution().getId() : "";
		this.setProdExecution(null);
		this.update();
		session.info(user, "Removed prod execution {}", execId);
	}




	/**
	 * Finds the runtime whose DEV or PROD last-execution slot points at the given execution;
	 * Ebean's findOne gives null when none matches.
	 */
	public static WorkFlowRuntime getExecutionUsed( WorkFlowExecution execution ) {
		return DB.find(WorkFlowRuntime.class).where()
				.or(
					Expr.eq("devExecution", execution),
					Expr.eq("prodExecution", execution)
				)
				.findOne();
	}

}
