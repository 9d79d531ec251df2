package models.system.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One column of a table, as the database's metadata describes it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DBSchemaTableFieldData implements Serializable {

    /**
     * Both fields may be null when built with the no-argument constructor, as JSON loading does.
     */
    private String name;
    /**
     * The database's own type name, e.g. "INT UNSIGNED" or "BINARY_FLOAT".
     */
    private String typeName;
}
