/*
 * Per-node execution context, built through its Lombok builder, carrying the processor id, the
 * execution manager and the optional trigger, iteration, iteration thread and node of one run.
 * Most methods delegate to the manager. Storage and the properties store come from
 * manager.storage(), configs come from the manager, and expressions and scripts go to its
 * compiler, scoped by iteration and processor id. With no iteration set, iteration() returns 0,
 * triggerProcessId() returns null, and iterationId() and executedBy() throw.
 */
package com.draradex.workflow.engine.core.processor;

import com.google.common.collect.ImmutableMap;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowIterationThread;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.stores.NodeValueStore;
import com.draradex.workflow.engine.core.storage.stores.PropertiesStorage;
import com.draradex.workflow.engine.core.storage.stores.models.IterationTransaction;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import models.users.User;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class ProcessorContext {

	private final static Logger log = LoggerFactory.getLogger(ProcessorContext.class);

	@Getter
	@NonNull
	private final String processorId;
	@Getter
	@NonNull
	private final WorkFlowExecutionManager manager;
	@Getter
	private final WorkFlowExecutionTrigger executionTrigger;
	@Getter
	private final IterationStartInput input;
	@Getter
	private final WorkFlowIterationThread iterationThread;
	/**
	 * Has no generated getter; read it through getIterationReadOnly or the helpers below.
	 */
	private final WorkFlowExecutionIteration iteration;
	@Getter
	private final WorkFlowExecutionNode node;
	@Getter
	private final IterationTransaction iterationTransaction;
	@Getter
	@Setter
	private boolean stopping;

	public Logger logger() {
		try {
			// Any exception from the manager's logger lookup is caught, so obtaining a logger
			// never fails; the class logger is returned instead.
			return manager.logger();
		} catch (Exception e) {
			//Fall back to the class logger
		}
		return log;
	}

	/**
	 * Get Execution Dir, Returns the directory of the execution
	 * @return Execution Working Directory
	 */
	public String getExecutionDir() {
		return manager.getExecution().getWorkingDir();
	}

	/**
	 * Returns working dir of current execution
	 * IF event trigger and iteration has been already created return iteration dir or trigger dir
	 * or otherwise returns execution working dir
	 * @return Current working dir
	 */
	public String getWorkingDir() {
		// Precedence: the iteration directory when an iteration thread is set, then the trigger
		// directory, then the execution working directory.
		if (iterationThread != null) {
			return this.iteration.getWorkingDir();
		} else if (executionTrigger != null) {
			return this.executionTrigger.getWorkingDir();
		} else {
			return getExecutionDir();
		}
	}

	public long iteration() {
		// Gives 0 when no iteration is set, so storage lookups keyed by iteration, as in
		// OutputDispatcher, all use iteration 0 in that case.
		return hasIteration() ? this.iteration.getIteration() : 0L;
	}

	public boolean hasIteration() {
		return (this.iteration != null);
	}

	public String iterationId() {
		if (hasIteration()) {
			return this.iteration.getId();
		} else {
			throw new RuntimeException("No iteration set to this context!");
		}
	}

	public WorkFlowExecutionIteration getIterationReadOnly() {
		return this.iteration;
	}

	public User executedBy() {
		if (hasIteration()) {
			return this.iteration.getExecutedBy();
		} else {
			throw new RuntimeException("No iteration set to this context!");
		}
	}

	public String triggerProcessId() {
		return (hasIteration() ? this.iteration.getTriggerProcessId() : null);
	}

	public ExecutionStorage storage() {
		try {
			return manager.storage();
		} catch (Throwable ex) {
			throw ex;
		}
	}

	public PropertiesStorage propsStore() {
		try {
			return manager.storage().getPropStore();
		} catch (Throwable ex) {
			throw ex;
		}
	}

	public <T extends AbstractNodeConfigurationData> NodeConfiguration<T> getConfigs() {
		return this.getManager().getNodeConfig(getProcessorId());
	}

	public <T> NodeValueStore<T> createStore(String name, Class<T> classType, T initValue) {
		return NodeValueStore.createNodeState(this, classType, name, initValue);
	}

	public List<NodePropertyValue> getNodeProperties() {
		// The values are copied into a new list, so callers can change it without touching the
		// store's map. This needs an iteration thread for the iteration index.
		return new ArrayList<>(
			this.propsStore().getNodeProperties(this.getIterationThread().getIterationIndex(),
				this.getProcessorId(), false).values());
	}

	public NodePropertyValue getPropertyById(String propertyId) {
		return this.propsStore().getIterationProperty(this.getIterationThread().getIterationIndex(), propertyId);
	}

	public List<StateValue> getNodeStates() {
		return this.manager.storage().getNodeStates(this.getProcessorId());
	}

	public List<NodePropertyValue> getInputProperties() {
		return new ArrayList<>(this.propsStore().getInputProperties(this.getIterationThread().getIterationIndex()).values());
	}

	public String evalExpression(String text) throws ExecutionException {
		// Null text returns null without calling the compiler. Any other result is cast to String,
		// so a non-string result throws ClassCastException.
		if (text == null) {
			return null;
		}
		return (String) this.manager.getCompiler().evalExpression(iteration, getProcessorId(), null, text);
	}

	public Object evalScript(String expressionId, String expression, ImmutableMap<String, String> expressions,
							 HashMap<String, Object> staticValues) throws ExecutionException {
		if (expression == null) {
			return null;
		}
		return this.manager.getCompiler().evalScript(iteration, getProcessorId(), expressionId, expression, expressions, staticValues);
	}

	/**
	 * Releases the compiler's context for this node at the current iteration index, which needs an
	 * iteration thread to be set.
	 */
	public void free() {
		this.manager.getCompiler().contexts().freeNodeContext(getIterationThread().getIterationIndex(), this.getProcessorId());
	}

}
