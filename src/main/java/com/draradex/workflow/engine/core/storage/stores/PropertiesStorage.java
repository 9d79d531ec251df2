package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.repositories.PropertiesRepository;
import com.draradex.workflow.engine.core.storage.utils.PropertyStoreKey;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jetbrains.annotations.NotNull;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;

@Slf4j
public class PropertiesStorage {

	private final Logger logger;
	private final PropertiesRepository propertiesRepository;

	public PropertiesStorage(final @NotNull ExecutionStorage storage, PropertiesRepository propertiesRepository) {
		Objects.requireNonNull(propertiesRepository, "propertiesRepository can't be null!");
		this.logger = storage.logger();
		this.propertiesRepository = propertiesRepository;
	}

	public void addNodeRuntimeProperty(NodeDataKey key, NodePropertyDomainType domain, @NotNull NodePropertyValue property) {
		// A null batch is passed through to putInBatch, so this write does not go through a
		// caller's WriteBatch.
		addUpdateProperty(null,
			PropertyStoreKey.nodeStoreKey(key, property.getId()),
			domain, property, key.getNodeId());
	}

	public NodePropertyValue addUpdatePropertyInput(
		final @NotNull WriteBatch writeBatch,
		Object[] key,
		final NodePropertyDomainType domain,
		final @NotNull PropertyInput propertyInput,
		final String by
	) {
		// A null author is recorded as SYSTEM.
		final String byWho = by != null ? by : "SYSTEM";
		Objects.requireNonNull(key, "Failed to update property " + propertyInput.getId()
			+ ", no stored key was found!");

		final NodePropertyValue foundProp = propertiesRepository.get(key);

		// An existing property is updated in place and written only when updateValueFrom reports a
		// change; it is returned either way.
		if (foundProp != null) {
			final boolean updated = foundProp.updateValueFrom(propertyInput, byWho);
			if (updated) {
				propertiesRepository.putInBatch(writeBatch, key, foundProp);
				if (logger.isDebugEnabled()) {
					logger.debug("## Updating propertyInput {} value: '{}', Rev: {}", key, foundProp.getValue(), foundProp.getRevision());
				}
			}
			return foundProp;
		}

		// Nothing was stored under this key yet, so the input is converted into a new stored
		// value.
		final NodePropertyValue prop = propertyInput.toPropertyValue(key, domain, byWho);
		propertiesRepository.putInBatch(writeBatch, key, prop);
		if (logger.isDebugEnabled()) {
			logger.debug("## Add propertyInput {} value: '{}', Rev: {}", key, prop.getValue(), prop.getRevision());
		}

		return prop;
	}

	public NodePropertyValue addUpdateStateProperty(
		final @NotNull WriteBatch writeBatch,
		final NodeDataKey nodeDataKey,
		final NodePropertyDomainType domain,
		String id,
		Object value
	) {
		// Without a node the change is attributed to SYSTEM and stored under the global key.
		final String byWho = (nodeDataKey != null) ? nodeDataKey.getNodeId() : "SYSTEM";
		final Object[] globalKey = PropertyStoreKey.globalStoreKey(id);
		final Object[] targetKey = nodeDataKey != null ? PropertyStoreKey.nodeStoreKey(nodeDataKey, id) : globalKey;
		final PropertyInput propertyInput = PropertyInput.createStaticProperty(
			id, domain, value,
			FlowDataType.javaObjectType(value), "From State"
		);

		NodePropertyValue returnedProp = null;
		boolean updatePropertyInStore = true;

		// Lookup order is node key first, then the global key; the node key is skipped when there
		// is no nodeDataKey because targetKey is then the global key itself.
		if (nodeDataKey != null) {
			returnedProp = propertiesRepository.get(targetKey);
			if (returnedProp != null) {
				updatePropertyInStore = returnedProp.updateValueFrom(propertyInput, byWho);
			}
		}

		// A node-level miss falls back to the global property, so a value found globally is
		// updated and then written under targetKey, creating a node-level entry from the global
		// one.
		if (returnedProp == null) {
			returnedProp = propertiesRepository.get(globalKey);
			if (returnedProp != null) {
				if (nodeDataKey != null) {
					returnedProp = NodePropertyValue.copy(targetKey, domain, returnedProp);
				}
				updatePropertyInStore = returnedProp.updateValueFrom(propertyInput, byWho);
			}
		}

		// Stays true when nothing was found anywhere, so a fresh property is always created; when
		// one was found, it is written only if updateValueFrom reports a change.
		if (updatePropertyInStore) {
			if (returnedProp == null) {
				returnedProp = propertyInput.toPropertyValue(targetKey, domain, byWho);
			}
			propertiesRepository.putInBatch(writeBatch, targetKey, returnedProp);
			if (logger.isDebugEnabled()) {
				logger.debug("## Put state property {} value: {}", targetKey, returnedProp.getValue());
			}
		}

		return returnedProp;
	}

	/**
	 * Add/Update property either on Global or Local (UI)
	 *
	 * @param key key to store
	 * @param prop NodePropertyValue
	 */
	public @NotNull NodePropertyValue addUpdateProperty(
		final WriteBatch writeBatch,
		Object[] key,
		final NodePropertyDomainType domain,
		final @NotNull NodePropertyValue prop,
		final String by
	) {
		final String byWho = (by != null) ? by : "SYSTEM";

		Objects.requireNonNull(key, "Failed to update property " + prop.getId()
			+ ", no stored key was found!");

		final NodePropertyValue foundProp = propertiesRepository.get(key);
		if (foundProp != null) {
			final boolean updated = foundProp.updateValueFrom(logger, prop, byWho);
			if (updated) {
				propertiesRepository.putInBatch(writeBatch, key, foundProp);
				if (logger.isDebugEnabled()) {
					logger.debug("## Updating property {} value: '{}', Rev: {}",
						key, foundProp.getValue(), foundProp.getRevision());
				}
			}
			return foundProp;
		}

		// A copy bound to this key and domain is stored, so the caller's prop object is not the
		// one saved or returned.
		final NodePropertyValue propCopy = NodePropertyValue.copy(key, domain, prop);
		propertiesRepository.putInBatch(writeBatch, key, propCopy);

		if (logger.isDebugEnabled()) {
			// This logs the caller's prop rather than the stored copy.
			logger.debug("## Add property {} value: '{}', Rev: {}", key, prop.getValue(), prop.getRevision());
		}

		return propCopy;
	}

	/**
	 * Remove property from the properties list.
	 *
	 * @param prop NodeProperty value.
	 */
	public void removeProperty(final @NotNull NodePropertyValue prop) {
		Objects.requireNonNull(prop.getKey(), "Failed to remove property " + prop.getId()
			+ ", no stored key was found!");

		propertiesRepository.delete(prop.getKey());
	}

	/**
	 * Update Property Value in the store under its own key.
	 *
	 * @param prop Property Value
	 */
	public void updateProperty(final @NotNull NodePropertyValue prop) {
		// The property is written back under its own key, domain and last author, with no caller
		// batch.
		addUpdateProperty(null, prop.getKey(), prop.getDomain(), prop, prop.getModifiedBy());
	}

	/**
	 * Merge 2 NodeProperty Collection and send back the merged collection Values.
	 *
	 * @param collection Collection to add copy of the copyFrom'
	 * @param copyFrom Collection to copy from.
	 * @param checkChanges check which value changes and update their value from original
	 * @return Updated New *merged collection Values.
	 */
	private @NotNull Map<String, NodePropertyValue> mergeCollections(
		final @NotNull Map<String, NodePropertyValue> collection,
		final @NotNull Map<String, NodePropertyValue> copyFrom,
		final boolean checkChanges
	) {
		// The result is a new map, so the caller's map keeps its entries; on a shared key with
		// checkChanges set, the value from copyFrom is applied to the original object in place, so
		// that object is changed either way.
		final Map<String, NodePropertyValue> newCollection = new HashMap<>(collection);

		copyFrom.forEach((key, value) -> {
			// Without checkChanges, or for a key only in copyFrom, the copyFrom value simply
			// replaces or adds the entry, so copyFrom wins every clash.
			if (checkChanges && newCollection.containsKey(key)) {
				NodePropertyValue originalProp = newCollection.get(key);
				originalProp.updateValueFrom(logger, value, value.getModifiedBy());
				newCollection.put(key, originalProp);
			}
			else {
				newCollection.put(key, value);
			}
		});

		return newCollection;
	}

	/**
	 * Return all Global properties
	 *
	 * @return Return all Global properties
	 */
	public Map<String, NodePropertyValue> getGlobalProperties() {
		return propertiesRepository.propertiesByPrefix(PropertyStoreKey.filterGlobalProps());
	}

	/**
	 * Get All Iteration related properties: Global & Iteration Properties
	 *
	 * @param iteration iteration number
	 * @param includeGlobal Should include global props
	 * @return Map of Properties
	 */
	public Map<String, NodePropertyValue> getIterationProperties(
		long iteration, boolean includeGlobal
	) {
		final Map<String, NodePropertyValue> iterationProps = propertiesRepository.propertiesByPrefix(
			PropertyStoreKey.filterIterationWithoutNodeProps(iteration)
		);

		if (includeGlobal) {
			final Map<String, NodePropertyValue> globalProps = getGlobalProperties();
			// Global first, iteration second, so an iteration property overrides a global one with
			// the same key.
			return mergeCollections(globalProps, iterationProps, true);
		}

		return iterationProps;
	}

	/**
	 * Return all the Input properties of the iteration, including global ones.
	 *
	 * @param iteration iteration number
	 * @return Input properties by Property ID
	 */
	public Map<String, NodePropertyValue> getInputProperties(long iteration) {
		final Map<String, NodePropertyValue> props = getIterationProperties(iteration, true);
		// Collectors.toMap throws IllegalStateException if two INPUT properties share an id, since
		// no merge function is given.
		return props.values()
			.stream()
			.filter(map -> map.getDomain().equals(NodePropertyDomainType.INPUT))
			.collect(Collectors.toMap(NodePropertyValue::getId, propertyValue -> propertyValue));
	}

	/**
	 * Return the node properties, optionally merged over the iteration and global properties.
	 *
	 * @param iteration Iteration number
	 * @param nodeId NodeId
	 * @param includeIteration Should include iteration props
	 * @return Node properties, merged with iteration and global ones when requested
	 */
	public Map<String, NodePropertyValue> getNodeProperties(
		long iteration, String nodeId, boolean includeIteration
	) {
		final Map<String, NodePropertyValue> nodeProps = propertiesRepository.propertiesByPrefix(
			PropertyStoreKey.filterNodeProps(iteration, nodeId)
		);

		if (includeIteration) {
			final Map<String, NodePropertyValue> iterationProps = getIterationProperties(iteration, true);
			// Node properties are merged last, so they override iteration and global values; this
			// also reads globals, because includeGlobal is true.
			return mergeCollections(iterationProps, nodeProps, true);
		}
		return nodeProps;
	}

	public NodePropertyValue getNodeProperty(
		final @NotNull NodeDataKey key,
		final String propertyId
	) {
		return getNodeProperty(key.getIteration(), PropertyStoreKey.nodeStoreKey(key, propertyId), propertyId);
	}

	/**
	 * Get Node Property by Key data. if not found - search for it in
	 * iteration or global level
	 *
	 * @param iteration Current run iteration
	 * @param key Key of the property
	 * @param propertyId PropertyId to search (incase not find the Node key)
	 * @return Property or NULL
	 */
	public NodePropertyValue getNodeProperty(
		final long iteration,
		final @NotNull Object[] key,
		final String propertyId
	) {
		// Resolution order is node key, then iteration key, then global key; null only when all
		// three miss.
		NodePropertyValue nodeProp = propertiesRepository.get(key);
		if (nodeProp == null) {
			nodeProp = getIterationProperty(iteration, propertyId);
		}
		return nodeProp;
	}

	/**
	 * Search for Global property by Property ID.
	 *
	 * @param propertyId ID of the property
	 * @return Found or NULL property
	 */
	public NodePropertyValue getGlobalProperty(String propertyId) {
		return propertiesRepository.get(PropertyStoreKey.globalStoreKey(propertyId));
	}

	/**
	 * Search for this Iteration property by Property ID (If not found, check Global)
	 *
	 * @param iteration Current run iteration
	 * @param propertyId ID of the property
	 * @return Found or NULL property
	 */
	public NodePropertyValue getIterationProperty(long iteration, String propertyId) {
		NodePropertyValue nodeProp = propertiesRepository.get(PropertyStoreKey.iterationStoreKey(iteration, propertyId));
		if (nodeProp == null) {
			nodeProp = getGlobalProperty(propertyId);
		}
		return nodeProp;
	}

	public void deleteIterationProps(long iteration) {
		// Removes every key under the iteration prefix for the given iteration number.
		propertiesRepository.deleteByPrefix(PropertyStoreKey.filterIterationProps(iteration));
	}

	public void writeBatch(
		WriteOptions writeOpts,
		WriteBatch writeBatch
	) throws RocksDBException {
		// Nothing staged in the batch reaches the store until this call.
		this.propertiesRepository.writeBatch(writeOpts, writeBatch);
	}
}
