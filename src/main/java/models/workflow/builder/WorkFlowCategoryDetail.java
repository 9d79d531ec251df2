/*
 * Mutable bean form of a WorkFlowCategory, filled from the enum constant's fields. The no-argument
 * constructor leaves every field unset, with show false.
 */
package models.workflow.builder;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class WorkFlowCategoryDetail {
  private WorkFlowCategory name;
  private String display;
  private String description;
  private boolean show;

  public WorkFlowCategoryDetail(WorkFlowCategory category) {
    this.setName(category);
    this.setDisplay(category.display);
    this.setDescription(category.description);
    this.setShow(category.show);
  }

  public WorkFlowCategoryDetail() {
  }
}
