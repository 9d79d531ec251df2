/*
 * Maps a user row keyed by the userid column, with finders by id and by username and settings kept
 * as JSON on the row. getSettings fills in defaults lazily, getOnlineClient hands the lookup to
 * UserClient, addActivity writes to one logger shared by all users, and equality rests on the
 * database id alone.
 */
package models.users;

import com.draradex.core.defines.acts.ActivityAction;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbJson;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user of the program. Other tables point at it through the "userid" column.
 */
@Entity
@Table(name = "users")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
public class User extends Model {

    /**
     * Named "activity" rather than after the class, so the logging configuration decides where
     * activity entries go apart from other logs.
     */
    private static final Logger activityLog = LoggerFactory.getLogger("activity");

    @Id
    @Column(name = "userid")
    private int id;

    @Column(name = "username", unique = true, nullable = false, length = 128)
    private String username;

    @Column(name = "display_name")
    private String displayName;

    @DbJson
    @Column(name = "settings")
    private UserSettings settings = new UserSettings();

    /**
     * settings keeps its field default; the id stays 0 until the row is saved.
     */
    public User(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    /**
     * Never null: a user without stored settings gets the defaults.
     */
    public UserSettings getSettings() {
        // The field can be null after loading or after setSettings(null); the defaults made here
        // are kept, so later calls return the same object.
        if (settings == null) {
            settings = new UserSettings();
        }
        return settings;
    }

    public static User getuserbyid(int id) {
        return DB.find(User.class, id);
    }

    public static User getuserbyusername(String username) {
        // Null or empty names return null without a query; otherwise the match is exact, and
        // findOne relies on the unique username column.
        if (username == null || username.isEmpty()) {
            return null;
        }
        return DB.find(User.class).where().eq("username", username).findOne();
    }

    /**
     * The desktop client this user has connected, or null when none is online.
     */
    @JsonIgnore
    public UserClient getOnlineClient() {
        return UserClient.getOnlineClient(getId());
    }

    /**
     * Records an action of this user in the activity log.
     */
    public void addActivity(ActivityAction action, long targetId, long objectId, String... params) {
        // params go through Arrays.toString, so the values "a" and "b" are logged as [a, b];
        // targetId and objectId are logged as given.
        activityLog.info("User {} (#{}): {} target: {}, object: {}, params: {}",
                getUsername(), getId(), action, targetId, objectId, Arrays.toString(params));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User other = (User) o;
        // A user with id 0 equals only itself, through the identity check above; two users with
        // the same non zero id are equal even when their other fields differ.
        return getId() != 0 && getId() == other.getId();
    }

    @Override
    public int hashCode() {
        // Uses the id alone, matching equals; every unsaved user hashes to Integer.hashCode(0),
        // which is 0.
        return Integer.hashCode(getId());
    }

    @Override
    public String toString() {
        // Only the id and username are printed, not the display name or settings.
        return "User{id=" + getId() + ", username=" + getUsername() + "}";
    }
}
