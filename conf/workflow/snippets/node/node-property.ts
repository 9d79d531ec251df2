/**
 * @title Set a node property
 * @tags property, Property
 * Writes a property of this node in this iteration and reads it back.
 */
Property.local.set("STATUS", "done");
Property.local.get("STATUS")
