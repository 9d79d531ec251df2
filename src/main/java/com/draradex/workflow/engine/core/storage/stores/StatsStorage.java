/*
 * Keeps an execution's counters in memory as atomic longs. Total, completed, failed and the two
 * size counters are seeded from the key-value store at construction and written back only when
 * updateCurrent runs, while queued, active and buffered always start at zero and are never
 * persisted. Callers change counters through the returned AtomicLong references, so changes show
 * in the snapshot at once and in the store only after the next updateCurrent.
 */
package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.workflow.engine.core.storage.repositories.DefaultKV;
import com.draradex.workflow.engine.core.storage.stores.enums.StoredKeys;
import com.draradex.workflow.engine.core.storage.stores.models.ManagerStats;

import java.util.concurrent.atomic.AtomicLong;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Stats Data methods, backed by the default key-value store.
 */
public class StatsStorage {

	private final Logger logger;
	private final WorkFlowExecution execution;
	private final DefaultKV defaultKV;
	private final ManagerStats stats;

	public StatsStorage(final @NotNull WorkFlowExecution execution, final DefaultKV defaultKV) {
		this.logger = execution.logger();
		this.execution = execution;
		this.defaultKV = defaultKV;
		// init reads defaultKV and execution, so both must be assigned before this call.
		this.stats = init();
	}

	public void refresh() {
		// Only the transient counters are cleared; the persisted totals and sizes keep their
		// values.
		stats.getQueued().set(0);
		stats.getActive().set(0);
		stats.getBuffered().set(0);
	}

	/**
	 * Initialize stats from the stored values, called on construction.
	 *
	 * @return current stats of the runner and database.
	 */
	private @NotNull ManagerStats init() {
		ManagerStats stats = new ManagerStats();

		stats.getTotal().set(defaultKV.getLong(StoredKeys.STATS_TOTAL));
		stats.getCompleted().set(defaultKV.getLong(StoredKeys.STATS_COMPLETED));
		stats.getFailed().set(defaultKV.getLong(StoredKeys.STATS_FAILED));
		stats.getQueued().set(0);
		stats.getActive().set(0);
		stats.getBuffered().set(0);
		stats.getDbFileSizeBytes().set(defaultKV.getLong(StoredKeys.STATS_DB_SIZE));
		stats.getDataSizeBytes().set(defaultKV.getLong(StoredKeys.STATS_DATA_SIZE));
		// The execution count is computed from the workflow and environment rather than read from
		// defaultKV.
		stats.setExecutions(WorkFlowExecution
			.getTotalExecutions(execution.getWorkFlow(), execution.getEnv())
		);

		return stats;
	}

	/**
	 * Returns the live object, not a copy, so readers see later counter changes.
	 */
	public ManagerStats getSnapshot() {
		return stats;
	}

	/**
	 * Update the state in the database for Instance stats
	 */
	public void updateCurrent() {
		defaultKV.putLong(StoredKeys.STATS_TOTAL, stats.getTotal().get());
		defaultKV.putLong(StoredKeys.STATS_COMPLETED, stats.getCompleted().get());
		defaultKV.putLong(StoredKeys.STATS_FAILED, stats.getFailed().get());
		defaultKV.putLong(StoredKeys.STATS_DB_SIZE, stats.getDbFileSizeBytes().get());
		defaultKV.putLong(StoredKeys.STATS_DATA_SIZE, stats.getDataSizeBytes().get());
		// The execution count is refreshed in memory but not written to defaultKV.
		stats.setExecutions(WorkFlowExecution.getTotalExecutions(execution.getWorkFlow(), execution.getEnv()));
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("Stats updated: {}", stats);
		}
	}

	public AtomicLong getTotal() {
		return stats.getTotal();
	}

	public AtomicLong getCompleted() {
		return stats.getCompleted();
	}

	public AtomicLong getQueued() {
		return stats.getQueued();
	}

	public AtomicLong getActive() {
		return stats.getActive();
	}

	public AtomicLong getFailed() {
		return stats.getFailed();
	}

	public AtomicLong getBuffered() {
		return stats.getBuffered();
	}

	public AtomicLong getDataSizeBytes() {
		return stats.getDataSizeBytes();
	}

	public AtomicLong getDbFileSizeBytes() {
		return stats.getDbFileSizeBytes();
	}

}
