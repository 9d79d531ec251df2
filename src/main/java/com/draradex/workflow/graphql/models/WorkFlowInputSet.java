/*
 * Holds an id, a WorkFlowEnvironment, an execute-as user name and optional node connection
 * properties. Jackson builds it through the three-argument constructor, and the user name becomes
 * a User only when getExecuteAsUser is first called. init checks the node properties against the
 * environment and then initializes them.
 */
package com.draradex.workflow.graphql.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.draradex.workflow.graphql.models.workflowinput.NodesConnectionsPropertiesInput;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(of = {"id", "env", "executeAsUserName"})
public class WorkFlowInputSet implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowInputSet.class);
    private Long id;
    private WorkFlowEnvironment env;
    private String executeAsUserName;
    // Resolved lazily from executeAsUserName
    @Setter(AccessLevel.NONE)
    private transient User executeAsUser = null;

    private NodesConnectionsPropertiesInput nodesConnectionsProperties;

    @JsonCreator
    public WorkFlowInputSet(
        @JsonProperty("id") Long id,
        @JsonProperty("env") WorkFlowEnvironment env,
        @JsonProperty("executeAsUserName") String executeAsUserName
    ) {
        this.id = id;
        this.env = env;
        this.executeAsUserName = executeAsUserName;
    }

    // Caches the lookup in a transient field, so Java serialization skips it and the lookup is
    // redone after deserialization; a null result is not cached, so each call retries the lookup.
    public User getExecuteAsUser() {
        if (executeAsUser == null) {
            executeAsUser = User.getuserbyusername(getExecuteAsUserName());
        }
        return executeAsUser;
    }

    public void init() {

        if (getNodesConnectionsProperties() != null) {
            // Reached only when node properties are present; in PROD it throws before their init
            // runs.
            if (this.env.equals(WorkFlowEnvironment.PROD)) {
                throw new RuntimeException("Cannot set nodesConnectionsProperties in PROD");
            }
            getNodesConnectionsProperties().init();
        }

    }

}
