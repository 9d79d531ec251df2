/*
 * Holds workflow variables for JEXL as a layered scope. Each context keeps its own concurrent map
 * from names to a (tag, value) pair and falls back to its parent for reads. The tag is empty for
 * plain values from set, "func" for functions, and the property id for registered properties,
 * whose metadata sits in a separate id-keyed map. Writes, removals and clearing touch only this
 * level, while has, get and both forEach walks reach up the parent chain.
 */
package com.draradex.workflow.engine.core.compiler.context;

import akka.japi.Pair;

import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.helpers.TriConsumer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlContext;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractContext implements JexlContext, JexlContext.NamespaceResolver {
    private final static Logger log = LoggerFactory.getLogger(AbstractContext.class);
    public final static String FUNC = "func";

    private final AbstractContext parentContext;
    /**
     * ConcurrentHashMap rejects null keys and values, but the pair wrapper lets a null value be
     * stored. A null name throws NullPointerException in get, set and has.
     */
    private final ConcurrentHashMap<String, Pair<String, Object>> map;
    /**
     * Plain HashMap keyed by property id, not by variable name.
     */
    private final Map<String, NodePropertyValue> propertyValues;

    public AbstractContext(final AbstractContext parentContext) {
        this.parentContext = parentContext;
        this.map = new ConcurrentHashMap<>();
        this.propertyValues = new HashMap<>();
    }

    /**
     * Copy Properties to Context
     */
    public void addPropertiesList(@NotNull final Collection<NodePropertyValue> nodesAllProperties, boolean override) {
        for (final NodePropertyValue nodesProperty : nodesAllProperties) {
            // With override off, a property is skipped if its id already exists at this level or
            // in any ancestor.
            if (override || !has(nodesProperty.getId())) {
                setProperty(nodesProperty.getId(), nodesProperty.asJava(), nodesProperty);
            }
        }
    }


    public boolean has(final String name) {
        if (map.containsKey(name)) {
            return true;
        }
        return parentContext != null && parentContext.has(name);
    }

    @Override
    public Object resolveNamespace(final String s) {
        log.debug("Resolving namespace {}", s);
        return null;
    }

    @Override
    public Object get(final String name) {
        // A name present here wins even when its stored value is null. The parent is consulted
        // only when the chain reports the name.
        final Pair<String, Object> valuePair = map.get(name);
        if (valuePair != null) {
            return valuePair.second();
        }
        if (parentContext != null && parentContext.has(name)) {
            return parentContext.get(name);
        }
        return null;
    }

    @Override
    public void set(final String name, final Object value) {
        map.put(name, Pair.create("", value));
    }

    public void remove(final String name) {
        map.remove(name);
    }


    public void functionAdd(final String name, final Object object) {
        map.put(name, Pair.create(AbstractContext.FUNC, object));
    }

    /**
     * Registering VARIABLE TYPE of property
     */
    public void setProperty(final String name, final Object value, @NotNull final NodePropertyValue property) {
        // The pair's tag is the property id, which forEach uses to find the metadata again.
        map.put(name, Pair.create(property.getId(), value));
        propertyValues.put(property.getId(), property);
    }

    public void clear() {
        // Leaves propertyValues and the parent untouched.
        map.clear();
    }

    public void forEach(final TriConsumer<String, NodePropertyValue, Object> action) {
        Objects.requireNonNull(action);
        // Own entries are visited before the parent's, so a shadowed name is reported twice, child
        // value first. Function entries are skipped, and a non-empty tag with no stored metadata
        // yields a null property. An IllegalStateException on one entry is logged and the walk
        // goes on.
        for (Map.Entry<String, Pair<String, Object>> entry : map.entrySet()) {
            try {
                boolean ignore = false;
                final String key = entry.getKey();
                final Pair<String, Object> pair = entry.getValue();
                NodePropertyValue property = null;
                if (!pair.first().isEmpty()) {
                    if (pair.first().equals(FUNC)) {
                        ignore = true;
                    }
                    property = propertyValues.get(pair.first());
                }
                if (!ignore) {
                    final Object value = pair.second();
                    action.accept(key, property, value);
                }
            } catch (IllegalStateException ise) {
                log.error("Failed while looping over entry {}", entry);
            }
        }
        if (parentContext != null) {
            parentContext.forEach(action);
        }
    }

    public Collection<NodePropertyValue> getProperties() {
        return propertyValues.values();
    }

    public void forEachFunc(final TriConsumer<String, NodePropertyValue, Object> action) {
        Objects.requireNonNull(action);
        for (Map.Entry<String, Pair<String, Object>> entry : map.entrySet()) {
            try {
                final Pair<String, Object> pair = entry.getValue();
                if (pair.first().equals(FUNC)) {
                    action.accept(entry.getKey(), null, pair.second());
                }
            } catch (IllegalStateException ise) {
                log.error("Failed while looping over entry {}", entry);
            }
        }
        if (parentContext != null) {
            parentContext.forEachFunc(action);
        }
    }


    /**
     * Counts only this level's entries, not the parent's.
     */
    public int size() {
        return map.size();
    }

    public abstract long getIteration();

    public abstract String getNodeId();

    public AbstractContext getParentContext() {
        return parentContext;
    }
}
