/*
 * Defines kinds of data source, each with a short code that Ebean stores instead of the constant
 * name.
 */
package com.draradex.workflow.engine.common.defines;

import io.ebean.annotation.DbEnumValue;

import java.io.Serializable;

public enum DataSourceType implements Serializable {
    QUERY("qry"),
    DESIGN("dsn"),
    CSV("csv"),
    JSON("json"),
    XLSX("xlsx"),
    INFOR_XML("infor_xml"),
    IMS("ims"),
    INPUT_PARAM("ip");

    final String dbValue;
    DataSourceType(String dbValue) {
        this.dbValue = dbValue;
    }

    /**
     * For example, DESIGN is stored as dsn.
     */
    @DbEnumValue
    public String getValue() {
        return this.dbValue;
    }
}
