/*
 * Stand-in for the desktop client ("B2WS" websocket client) a user connects from their machine.
 * The real client is an outside program; this stand-in is a client on this machine: it is
 * "online" once registered here with connect(user), and the client commands (ClientGetFile,
 * ClientLaunchFile) act on this machine's disk and log.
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
     * The online client of each user, by user id.
     */
    private static final Map<Integer, UserClient> online = new ConcurrentHashMap<>();

    private final String id;
    private final int userId;

    private UserClient(String id, int userId) {
        this.id = id;
        this.userId = userId;
    }

    /**
     * Marks a client online for the user and returns it; a client already online is kept.
     */
    public static UserClient connect(User user) {
        return online.computeIfAbsent(user.getId(), userId -> new UserClient(UUID.randomUUID().toString(), userId));
    }

    /**
     * Takes the user's client offline.
     */
    public static void disconnect(User user) {
        online.remove(user.getId());
    }

    /**
     * The user's online client, or null when none is connected.
     */
    public static UserClient getOnlineClient(int userId) {
        return online.get(userId);
    }
}
