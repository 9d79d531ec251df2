/*
 * Resolves a Jackson type id to a node configuration class while reading JSON. The id names a
 * registered node type, and the configuration class registered for it becomes the concrete subtype
 * of the base type passed to init. Writing ids is not supported, since both id methods return
 * null.
 */
package com.draradex.workflow.engine.core.plugins.resolvers;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeConfigurationResolver extends TypeIdResolverBase {

    private static final Logger log = LoggerFactory.getLogger(NodeConfigurationResolver.class);

    private JavaType superType;

    @Override
    public void init(JavaType baseType) {
        // Must run before typeFromId, which specializes from this base type.
        superType = baseType;
    }

    @Override
    public String idFromValue(Object value) {
        return null;
    }

    @Override
    public String idFromValueAndType(Object value, Class<?> suggestedType) {
        return null;
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        return null;
    }

    @Override
    public JavaType typeFromId(@NotNull DatabindContext context, String nodeTypeId) {
        try {
            RegisteredNodeType registeredNode = PluginsSystemService.getRegisteredNodeById(nodeTypeId);
            return context.constructSpecializedType(superType, registeredNode.getConfigClassType());
        } catch (Exception e) {
            // Any lookup failure is logged and turned into a null result instead of propagating.
            log.warn("Failed to find RegisteredNodeId {}, Error: {}", nodeTypeId, e.getMessage());
            return null;
        }
    }

}
