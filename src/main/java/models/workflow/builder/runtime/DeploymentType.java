/*
 * Two deployment kinds, LOCAL and CLUSTER, stored in WorkFlowDeployment's type field.
 */
package models.workflow.builder.runtime;

public enum DeploymentType {
  LOCAL,CLUSTER;
}
