package models.system.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbJson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A schema (or, for servers such as MySQL, a database) found on a connection, with its tables and
 * their columns as last synced.
 */
@Entity
@Table(name = "db_schemas")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class DBSchema extends Model {

    @Id
    private long id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * A schema cannot be saved without its connection; the constructor sets it.
     */
    @JsonIgnore
    @ToString.Exclude
    @ManyToOne(optional = false)
    @JoinColumn(name = "connection_id")
    private DBConnection connection;

    /**
     * Set when the schema was no longer found on the server.
     */
    @Column(name = "deleted")
    private boolean deleted;

    /**
     * The columns of each table, by table name.
     */
    @ToString.Exclude
    @DbJson
    @Column(name = "tables_data")
    private Map<String, List<DBSchemaTableFieldData>> tables = new LinkedHashMap<>();

    /**
     * tables starts empty, so a new schema has no tables until they are filled in.
     */
    public DBSchema(DBConnection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    /**
     * Returns deleted schemas too; callers check isDeleted().
     */
    public static List<DBSchema> getByConnection(DBConnection connection) {
        return DB.find(DBSchema.class).where().eq("connection", connection).findList();
    }
}
