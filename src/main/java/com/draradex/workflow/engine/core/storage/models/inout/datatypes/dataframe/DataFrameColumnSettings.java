/*
 * Describes one data-frame column: its identity, flow data type, size, source, enum items and
 * audit fields, and it can be read from JSON and serialized. The constructor that takes field
 * values fills the core fields and sets defaults. createNewCopy rebuilds an object through that
 * constructor and then copies the remaining fields. The two type methods map the flow data type to
 * a category label and to a display format.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes.dataframe;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.common.defines.ColumnSourceType;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import models.system.db.dd.DBSchemaDomainEnumItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown JSON properties are ignored, and toString shows only uuid, originalName, description and
 * tableFieldDatatype.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@ToString(of = {"uuid", "originalName", "description", "tableFieldDatatype"})
public class DataFrameColumnSettings implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(DataFrameColumnSettings.class);
    private static final long serialVersionUID = 1L;

    // Besides the given values, each instance built here starts with COLUMN as its source,
    // revision 1 and empty creator and modifier names, while systemName and enumItems stay null.
    public DataFrameColumnSettings(String _uuid, String _originalName, String _desc, FlowDataType _tableFieldDatatype, int _fieldSize) {
        setUuid(_uuid);
        setDescription(_desc);
        setOriginalName(_originalName);
        setTableFieldDatatype(_tableFieldDatatype);
        setFieldsize(_fieldSize);

        setColumnSource(ColumnSourceType.COLUMN);

        setRevision(1);
        setCreatedBy("");
        setModifiedBy("");
    }

    @JsonIgnore
    public DataFrameColumnSettings createNewCopy () {
        // Building through this constructor resets source, revision and audit names to their
        // defaults, so the setters below must run afterwards to carry the original values over.
        DataFrameColumnSettings newColSet = new DataFrameColumnSettings(
                this.getUuid(),
                this.getOriginalName(),
                this.getDescription(),
                this.getTableFieldDatatype(),
                this.getFieldsize()
        );

        newColSet.setColumnSource(this.getColumnSource());
        // Lombok setters assign directly, so the copy and the original share the same enumItems
        // list object.
        newColSet.setEnumItems(this.getEnumItems());
        newColSet.setFieldsize(this.getFieldsize());
        newColSet.setCreatedBy(this.getCreatedBy());
        newColSet.setModifiedBy(this.getModifiedBy());
        newColSet.setRevision(this.getRevision());
        newColSet.setSystemName(this.getSystemName());

        return newColSet;
    }

    @JsonIgnore
    public String getDataTypeCategory() {
        String b2msDataType = "general";
        // Instant maps to Date, the four numeric types map to Number, and every other type stays
        // general; a null datatype makes the switch throw NullPointerException.
        switch (this.getTableFieldDatatype()) {
            case Instant:
                b2msDataType = "Date";
                break;

            case Short:
            case Long:
            case Integer:
            case Double:
                b2msDataType = "Number";
                break;
            default:
        }
        return b2msDataType;
    }

    @JsonIgnore
    public String detectDataTypeFormat () {
        // Double gets the two-decimal format 0.00, the three integer types get a plain 0, and
        // Instant and every other type get an empty format.
        switch (this.getTableFieldDatatype()) {
            case Instant: return "";
            case Short: return "0";
            case Long: return "0";
            case Integer: return "0";
            case Double: return "0.00";
            default:
                return "";
        }
    }

    private String uuid;
    private String originalName;
    private String description;
    private FlowDataType tableFieldDatatype;
    private List<DBSchemaDomainEnumItem> enumItems;
    // Only the no-argument constructor keeps 255; the constructor that takes field values
    // overwrites it.
    private int fieldsize = 255;
    private ColumnSourceType columnSource;
    private int revision;
    private String createdBy;
    private String modifiedBy;
    private String systemName;
}
