/*
 * Creates data-type instances by reflection. Each AbstractData subclass exposes a public static
 * create(String, NodeDataSchemaId), which is looked up once, cached in a shared map keyed by
 * class, and then invoked with the parent wrap's id and schema id.
 */
package com.draradex.workflow.engine.core.processor;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDataFactory {

	private final static Logger log = LoggerFactory.getLogger(NodeDataFactory.class);
	/**
	 * Shared by all threads and filled lazily by getDataTypeCreator, with one Method per data
	 * class.
	 */
	public final static ConcurrentHashMap<Class<? extends AbstractData>, Method> dataTypesCreators = new ConcurrentHashMap<>();

	@NotNull
	private static Method getDataTypeCreator(Class<? extends AbstractData> clazz) throws Exception {
		// Reflection runs only on a cache miss. getMethod sees public methods only, so a
		// non-public or differently typed create also ends in the exception below.
		if (!dataTypesCreators.containsKey(clazz)) {
			try {
				Method createMethod = clazz.getMethod("create", String.class, NodeDataSchemaId.class);
				dataTypesCreators.put(clazz, createMethod);
			} catch (Exception e) {
				throw new Exception("Static method " + clazz + ".create(String uuid, NodeDataSchemaId schemaId) is missing, create it.");
			}
		}
		return dataTypesCreators.get(clazz);
	}

	@NotNull
	public static <T extends AbstractData> T createDataInstance(Class<T> clazz, NodeDataWrap<T> parent) throws RuntimeException {
		long startTime = TextHelper.startTime();
		try {
			Method createMethod = getDataTypeCreator(clazz);
			// The null target works because create is static. A missing method or a failure inside
			// create reaches the caller as a RuntimeException wrapping the cause.
			T instance = (T) createMethod.invoke(null, parent.getId(), parent.getSchemaId());
			if (log.isTraceEnabled())
				log.trace("Created DataType {}, Type {} using Static Method Took {}", parent.getId(), clazz, TextHelper.endTime(startTime));
			return instance;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}


}
