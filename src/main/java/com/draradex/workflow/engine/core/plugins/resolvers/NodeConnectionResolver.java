/*
 * Maps node connection data to and from a Jackson type id. On write, the id is the node type id
 * stored in the connection. On read, that id is looked up among the registered node types, and the
 * node's output connection class becomes the concrete subtype of the base type given to init.
 */
package com.draradex.workflow.engine.core.plugins.resolvers;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeConnectionResolver extends TypeIdResolverBase {

    private static final Logger log = LoggerFactory.getLogger(NodeConnectionResolver.class);

    private JavaType superType;

    @Override
    public void init(JavaType baseType) {
        superType = baseType;
    }

    @Override
    public String idFromValue(Object value) {
        // The cast throws ClassCastException for any value that is not AbstractNodeConnectionData.
        AbstractNodeConnectionData connection = (AbstractNodeConnectionData)value;
        return connection.getNodeTypeId();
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
            // Unlike the configuration resolver, this selects the registered output connection
            // class rather than the config class.
            return context.constructSpecializedType(superType, registeredNode.getOutputConnectionClassType());
        } catch (Exception e) {
            // Unknown ids and other lookup errors are logged and yield null.
            log.warn("Failed to find RegisteredNodeId {}, Error: {}", nodeTypeId, e.getMessage());
            return null;
        }
    }

}
