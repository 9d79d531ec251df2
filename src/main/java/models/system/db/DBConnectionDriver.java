package models.system.db;

import lombok.Getter;

/**
 * The JDBC driver of a connection and the kind of server it serves.
 */
@Getter
public enum DBConnectionDriver {
    MySQL8(DBConnectionType.MYSQL);

    private final DBConnectionType type;

    DBConnectionDriver(DBConnectionType type) {
        this.type = type;
    }
}
