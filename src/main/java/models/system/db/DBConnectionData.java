package models.system.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Extra settings of a connection, stored as JSON: the JDBC properties passed to the driver.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DBConnectionData implements Serializable {

    /**
     * Starts empty, so a connection without extra JDBC properties holds an empty map, not null.
     */
    private Map<String, String> properties = new HashMap<>();
}
