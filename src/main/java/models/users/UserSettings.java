package models.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.time.ZoneId;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's preferences, stored as JSON on the user row.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSettings implements Serializable {

    /**
     * The user's default time zone id, e.g. "Europe/Paris"; the server's zone when not set.
     */
    private String timezone = ZoneId.systemDefault().getId();
}
