/*
 * Stand-in for the desktop client ("B2WS" websocket client) a user connects from their machine.
 * The real client is an outside program; this stand-in is a client on this machine, online for
 * every user, and the client commands (ClientGetFile, ClientLaunchFile) act on this machine's disk
 * and log.
 */
package models.users;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.ToString;

/**
 * A desktop client connected for a user.
 */
@Getter
@ToString
public class UserClient {

    /**
     * The client of each user on this machine, by user id.
     */
    private static final Map<Integer, UserClient> online = new ConcurrentHashMap<>();

    private final String id;
    private final int userId;

    private UserClient(String id, int userId) {
        this.id = id;
        this.userId = userId;
    }

    /**
     * The user's client on this machine.
     */
    public static UserClient getOnlineClient(int userId) {
        return online.computeIfAbsent(userId, id -> new UserClient(UUID.randomUUID().toString(), id));
    }
}
