/*
 * Lets a script read and write node properties in two scopes: a global one at execution level and
 * a local one tied to the current iteration and node. Both scopes are PropEnvironment objects over
 * the same PropertiesStorage. They differ only in how the store key is built and which domain type
 * is written. Counters are integer properties stored under the property name plus "_cnt", read,
 * changed and written back in separate store calls.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.stores.PropertiesStorage;
import com.draradex.workflow.engine.core.storage.utils.PropertyStoreKey;

import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@Getter
@ToString(onlyExplicitlyIncluded = true)
public class PropertyUtil {
    /**
     * The global scope keys on the property id alone and fixes iteration at 0. The local scope
     * keys on iteration, node id and property id.
     */
    private final PropEnvironment global;
    private final PropEnvironment local;

    public PropertyUtil(PropertiesStorage propertiesStore, long iteration, String nodeId) {
        this.global = new PropEnvironment(propertiesStore, nodeId);
        this.local = new PropEnvironment(propertiesStore, iteration, nodeId);
    }

    @ToString
    public static class PropEnvironment {
        @ToString.Exclude
        private final PropertiesStorage propertiesStore;
        @Getter
        private final long iteration;
        @Getter
        private final String nodeId;
        private final boolean global;

        public PropEnvironment(PropertiesStorage propertiesStore, String nodeId) {
            this.propertiesStore = propertiesStore;
            this.iteration = 0;
            this.nodeId = nodeId;
            this.global = true;
        }

        public PropEnvironment(PropertiesStorage propertiesStore, long iteration, String nodeId) {
            this.propertiesStore = propertiesStore;
            this.iteration = iteration;
            this.nodeId = nodeId;
            this.global = false;
        }

        /**
         * Because the iteration is part of the key, the same property id in another iteration
         * gives a different key.
         */
        @NotNull
        @Contract(value = "_ -> new", pure = true)
        private Object[] currentKey(String propertyId) {
            return PropertyStoreKey.nodeStoreKey(iteration, nodeId, propertyId);
        }

        public void set(String propertyId, Object value) {
            // Global writes use the EXECUTION domain and the global key; local writes use the NODE
            // domain and the iteration-bound key.
            if (this.global) {
                this.setWithKey(PropertyStoreKey.globalStoreKey(propertyId), NodePropertyDomainType.EXECUTION, propertyId, value);
            } else {
                this.setWithKey(currentKey(propertyId), NodePropertyDomainType.NODE, propertyId, value);
            }
        }

        @NotNull
        @Contract(pure = true)
        private String counterPropId(String propertyId) {
            return propertyId + "_cnt";
        }

        /**
         * Reads the counter, which is 0 when unset, adds one and stores the result. The first
         * inc("x") writes 1 under "x_cnt" and returns 1.
         */
        public Integer inc(String propertyId) {
            Integer counter = this.counter(propertyId);
            String counterPropId = this.counterPropId(propertyId);
            counter += 1;
            this.set(counterPropId, counter);
            return counter;
        }

        public Integer dec(String propertyId) {
            Integer counter = this.counter(propertyId);
            String counterPropId = this.counterPropId(propertyId);
            counter -= 1;
            this.set(counterPropId, counter);
            return counter;
        }

        public Integer counter(String propertyId) {
            String counterPropId = this.counterPropId(propertyId);
            // An unset counter reads as 0, and a stored value that is not an Integer makes the
            // cast throw ClassCastException.
            return this.get(counterPropId) != null ? (Integer) this.get(counterPropId) : 0;
        }

        /**
         * Wraps the value as a static property with a fixed description and hands it to the
         * store's updateProperty.
         */
        private void setWithKey(Object[] key, NodePropertyDomainType domain, String propertyId, Object value) {
            NodePropertyValue newPropValue = NodePropertyValue.createStaticProperty(
                    key,
                    propertyId,
                    this.nodeId,
                    domain,
                    value,
                    null,
                    "Created from scripting"
            );
            this.propertiesStore.updateProperty(newPropValue);
        }

        public Object get(String propertyId) {
            // Mirrors set's key choice, so a value is read back from the scope it was written in.
            // For the global scope the iteration passed to the store is 0.
            Object[] key = this.global ? PropertyStoreKey.globalStoreKey(propertyId) : this.currentKey(propertyId);
            NodePropertyValue property = this.propertiesStore.getNodeProperty(this.iteration, key, propertyId);
            // A missing property gives null, which counter turns into 0.
            if (property != null) {
                return property.asJava();
            } else {
                return null;
            }
        }
    }
}
