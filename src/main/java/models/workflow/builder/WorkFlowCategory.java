/*
 * Lists the engine's node categories. Each has a display label, a description and a show flag,
 * which WorkFlowCategoryDetail copies into a bean.
 */
package models.workflow.builder;

/**
 * WorkFlow Engine Categories
 */
public enum WorkFlowCategory {
  REPORT("Data Sources", "Data sources details", true),
  DATA_FLOW("Converters", "Convert data from type to another type", true),
  CONNECTOR("Data Changers", "Change and manipulation in the data", true);

  public final String display;
  public final String description;
  public final boolean show;

  WorkFlowCategory(String display, String description, boolean show) {
    this.display = display;
    this.description = description;
    this.show = show;
  }

}
