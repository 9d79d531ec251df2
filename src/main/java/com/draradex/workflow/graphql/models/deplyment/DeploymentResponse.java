/*
 * Pairs a WorkFlowDeployment with an execution id and compares, hashes and prints by both fields.
 * It is created through the Lombok all-args constructor, which takes deployment first and then
 * executionId, and it can be changed afterwards through its setters.
 */
package com.draradex.workflow.graphql.models.deplyment;

import lombok.AllArgsConstructor;

import models.workflow.builder.runtime.WorkFlowDeployment;

@AllArgsConstructor
public class DeploymentResponse {
    private WorkFlowDeployment deployment;
    private String executionId;

    public WorkFlowDeployment getDeployment() {
        return deployment;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setDeployment(WorkFlowDeployment deployment) {
        this.deployment = deployment;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DeploymentResponse)) return false;
        final DeploymentResponse other = (DeploymentResponse) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$deployment = this.getDeployment();
        final Object other$deployment = other.getDeployment();
        // Null-safe comparison: two null deployments count as equal, null against non-null fails,
        // and two non-null values defer to WorkFlowDeployment.equals.
        if (this$deployment == null ? other$deployment != null : !this$deployment.equals(other$deployment))
            return false;
        final Object this$executionId = this.getExecutionId();
        final Object other$executionId = other.getExecutionId();
        if (this$executionId == null ? other$executionId != null : !this$executionId.equals(other$executionId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DeploymentResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $deployment = this.getDeployment();
        // A null field adds the constant 43 instead of a hash, so a response with both fields null
        // hashes to (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($deployment == null ? 43 : $deployment.hashCode());
        final Object $executionId = this.getExecutionId();
        result = result * PRIME + ($executionId == null ? 43 : $executionId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The deployment part is whatever WorkFlowDeployment's own toString produces.
        return "DeploymentResponse(deployment=" + this.getDeployment() + ", executionId=" + this.getExecutionId() + ")";
    }
}
