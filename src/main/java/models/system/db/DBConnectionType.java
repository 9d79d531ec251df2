package models.system.db;

/**
 * The kind of database server a connection talks to.
 */
public enum DBConnectionType {
    /**
     * Lists more servers than DBConnectionDriver, whose only constant is MySQL8.
     */
    MYSQL,
    ORACLE,
    SQLSERVER,
    POSTGRESQL,
    H2
}
