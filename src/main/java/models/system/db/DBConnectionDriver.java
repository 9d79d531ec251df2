package models.system.db;

/**
 * The JDBC driver of a connection.
 */
public enum DBConnectionDriver {
    /**
     * The only driver, though DBConnectionType lists more servers.
     */
    MySQL8
}
