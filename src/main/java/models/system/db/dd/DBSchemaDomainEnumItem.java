package models.system.db.dd;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One value of a column's domain (an enumerated column): the stored value and its label.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DBSchemaDomainEnumItem implements Serializable {

    private String langId;
    private String name;
    private String description;
    /**
     * The number stored in the column for this item; name and description are its text.
     */
    private int value;
}
