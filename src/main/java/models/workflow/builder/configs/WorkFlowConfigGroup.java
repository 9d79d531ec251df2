/*
 * Lists the five groups that configuration items are sorted into, each with a display label, a
 * description and a show flag.
 */
package models.workflow.builder.configs;

public enum WorkFlowConfigGroup {
	GENERAL("General", "This is a description here", true),
	RUNTIME("Runtime", "Convert data from type to another type", true),
	COMPILER("Compiler", "Convert data from type to another type", true),
	STORAGE("Storage", "Convert data from type to another type", true),
	CLEANUP("Clean Up", "Change and manipulation in the data", true);
	
	public final String display;
	public final String description;
	public final boolean show;
	
	WorkFlowConfigGroup(String display, String description, boolean show) {
		this.display = display;
		this.description = description;
		this.show = show;
	}
	
	/**
	 * Returns the constant name, such as "CLEANUP", rather than the display text "Clean Up".
	 */
	public String id() {
		return this.name();
	}
}
