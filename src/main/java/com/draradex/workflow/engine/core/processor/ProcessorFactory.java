/*
 * Builds node processors, trigger processors, node configuration objects and connection-data
 * objects by reflection. Both processor builders wrap the runtime objects in a ProcessorContext
 * and call the static creator method that processorsCreators holds for the node type. Nothing here
 * adds entries to that map, so a node type must be registered before it is built, or the builder
 * throws. Configuration and connection-data objects come from constructors kept per class in
 * cachedConstructors. All state is in static concurrent maps, so no instance of the factory is
 * ever needed.
 */
package com.draradex.workflow.engine.core.processor;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowIterationThread;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.stores.models.IterationTransaction;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorFactory {

	private static final Logger log = LoggerFactory.getLogger(ProcessorFactory.class);

	/**
	 * Creators are invoked with a null receiver and a single ProcessorContext argument, so each
	 * entry must be a static method taking exactly that one argument.
	 */
	public static final ConcurrentHashMap<RegisteredNodeType, Method> processorsCreators = new ConcurrentHashMap<>();
	/**
	 * Shared by both builders below and keyed only by class, so a first call caches the
	 * constructor and later calls skip the reflective lookup.
	 */
	public static final ConcurrentHashMap<Class<?>, Constructor<?>> cachedConstructors = new ConcurrentHashMap<>();

	@Nullable
	private static Method getProcessorCreator(RegisteredNodeType nodeType) {
		// A missing entry gives null after a warning, and both callers turn null into an
		// exception.
		if (processorsCreators.containsKey(nodeType)) {
			return processorsCreators.get(nodeType);
		} else {
			log.warn("Static method {}.create(ProcessorContext context) is missing, create it for better performance",
					nodeType.getProcessorClassType());
			return null;
		}
	}

	@NotNull
	public static AbstractNodeProcessor<?, ?, ?, ?> createInstance(
			WorkFlowExecutionManager manager,
			IterationStartInput input,
			WorkFlowIterationThread iterationThread,
			WorkFlowExecutionIteration iteration,
			IterationTransaction iterationTransaction,
			@NotNull NodeConfiguration<? extends AbstractNodeConfigurationData> config,
			WorkFlowExecutionNode executionNode
	) throws Exception {

		String nodeTypeId = config.getNodeType().getId();

		// The iteration, thread, transaction and execution node go into this context; the trigger
		// builder below sets none of them.
		ProcessorContext context = ProcessorContext.builder()
				.processorId(config.getInstanceId())
				.manager(manager)
				.input(input)
				.iterationThread(iterationThread)
				.iteration(iteration)
				.iterationTransaction(iterationTransaction)
				.node(executionNode)
				.build();

		Method createMethod = getProcessorCreator(config.getNodeType());
		// The timer starts after the lookup, so the trace time covers only the reflective create
		// call.
		long startTime = TextHelper.startTime();

		if (createMethod != null) {

			// Exceptions thrown inside create reach the caller wrapped in
			// InvocationTargetException, and a creator returning another type fails here with
			// ClassCastException.
			AbstractNodeProcessor<?, ?, ?, ?> instance = ((AbstractNodeProcessor<?, ?, ?, ?>) (createMethod.invoke(null, context)));

			if (manager.logger().isTraceEnabled()) {
				manager.logger().trace("Created Processor {}, Type {} using Static Method Took {}",
						config.getInstanceId(),
						nodeTypeId,
						TextHelper.endTime(startTime)
				);
			}

			return instance;

		} else {
			throw new Exception(
					"Static method {}.create(ProcessorContext context) is missing, create it for better performance: " + config.getNodeType().getProcessorClassType()
			);

		}

	}

	@NotNull
	public static NodeProcessorTrigger<?, ?> createTriggerInstance(
			@NotNull WorkFlowExecutionManager manager,
			NodeConfiguration<AbstractNodeConfigurationData> triggerNode,
			WorkFlowExecutionTrigger executionTrigger) throws Exception {

		if (manager.logger().isTraceEnabled()) {
			manager.logger().trace("Creating trigger instance of processor {}:{}, WorkFlowExecutionManager {}",
					triggerNode.getInstanceId(),
					triggerNode.getNodeType().getId(),
					manager
			);
		}

		ProcessorContext context = ProcessorContext.builder()
				.processorId(triggerNode.getInstanceId())
				.manager(manager)
				.executionTrigger(executionTrigger)
				.build();

		// Unlike createInstance, this timer starts before the lookup, so the trace time includes
		// it.
		long startTime = TextHelper.startTime();

		Method createMethod = getProcessorCreator(triggerNode.getNodeType());

		if (createMethod != null) {

			NodeProcessorTrigger<?, ?> instance = (((NodeProcessorTrigger<?, ?>) createMethod.invoke(null, context)));

			if (manager.logger().isTraceEnabled()) {
				manager.logger().trace("Created Processor {}, Type {} using Static Method Took {}",
						triggerNode.getInstanceId(),
						triggerNode.getNodeType().getId(),
						TextHelper.endTime(startTime)
				);
			}

			return instance;

		} else {
			throw new Exception(
					"Static method {}.create(ProcessorContext context) is missing, create it for better performance: " + triggerNode.getNodeType().getProcessorClassType()
			);
		}

	}

	@SuppressWarnings("unchecked")
	@NotNull
	public static <
			T extends AbstractNodeConfigurationData
			> T createConfigInstance(Class<T> clazz) {

		try {
			// On a miss the no-argument constructor is looked up and made accessible, so private
			// constructors work too. Two threads missing at once may both look it up; the later
			// put stores an equal constructor.
			Constructor<?> constructor = cachedConstructors.getOrDefault(clazz, null);
			if (constructor == null) {
				constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
				cachedConstructors.put(clazz, constructor);
			}

			return (T) constructor.newInstance();

		} catch (Exception e) {
			log.error("Cannot instantiate AbstractNodeConfiguration {}", clazz, e);
			// Any failure, such as a missing no-argument constructor or one that throws, is logged
			// and rethrown unchecked.
			throw new RuntimeException(e);
		}

	}

	@SuppressWarnings("unchecked")
	@NotNull
	public static AbstractNodeConnectionData createNodeConnectionDataInstance(
			RegisteredNodeType nodeType,
			Class<? extends AbstractNodeConnectionData> clazz
	) {
		try {
			Constructor<?> constructor = cachedConstructors.getOrDefault(clazz, null);
			if (constructor == null) {
				// Connection-data classes need a constructor taking one String, which receives the
				// node type id.
				constructor = clazz.getDeclaredConstructor(String.class);
				constructor.setAccessible(true);
				cachedConstructors.put(clazz, constructor);
			}

			return (AbstractNodeConnectionData) constructor.newInstance(nodeType.getId());

		} catch (Exception e) {
			log.error("Cannot instantiate AbstractNodeConnectionData {}, Class: {}", nodeType, clazz, e);
			throw new RuntimeException(e);
		}

	}


}
