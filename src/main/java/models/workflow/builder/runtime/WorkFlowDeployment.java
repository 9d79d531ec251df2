/*
 * Data for one workflow deployment, with accessors, equals and hashCode generated by Lombok @Data
 * and unknown JSON fields ignored; deployedBy looks up the user from the stored id on each call.
 */
package models.workflow.builder.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.graphql.models.deplyment.DeployStateFrom;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import models.users.User;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlowDeployment {
  private DeploymentType type;
  private List<String> workers;
  private String comments;
  private int revision;
  private DeployStateFrom preserveStateFrom;
  private Instant deployedAt;
  private int deployedByUserId;
  /**
   * A new instance starts with an empty set, not null.
   */
  private Set<String> startTriggers = new HashSet<>();
  private boolean published;
  private boolean hasInputForm;

  @JsonIgnore
  public User deployedBy() {
    // An id of zero or below, including the int default 0, means no user, so null is returned
    // without a lookup.
    if (getDeployedByUserId() > 0) {
      return User.getuserbyid(getDeployedByUserId());
    }
    return null;
  }

}
