/*
 * Each constant pairs a name with an order-by expression; ALPHABET, for example, sorts by
 * workFlow.name ascending.
 */
package models.workflow.menus;

import io.ebean.annotation.DbEnumValue;

public enum ReportMenuSortBy {

    DEFAULT("default", "created desc"),
    ALPHABET("alphabet", "workFlow.name ASC"),
    ADDED("added", "created DESC"),
    CREATED("created", "workFlow.created DESC"),
    UPDATED("updated", "workFlow.updated DESC");


    final String name;
    final String dbValue;

    ReportMenuSortBy(String _name, String _dbValue) {
        this.name = _name;
        this.dbValue = _dbValue;
    }

    /**
     * Ebean stores the dbValue string, so DEFAULT and ADDED differ only in letter case.
     */
    @DbEnumValue
    public String getValue() {
        return this.dbValue;
    }
}
