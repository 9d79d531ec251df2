/*
 * Stand-in for the desktop client's "launch file" command (the user's B2WS websocket client opens
 * a link on the user's machine). The stand-in only logs the link it would open.
 */
package com.draradex.noms.websocket.cmds;

import org.slf4j.Logger;

/**
 * Asks a user's client to open a file link.
 */
public class ClientLaunchFile {

    public ClientLaunchFile() {
    }

    /**
     * Logs the launch of the file link on the client.
     *
     * @param application the program to open it with, null for the client's default
     * @param arguments   extra arguments for that program, may be null
     */
    public void launch(String application, String fileName, String url, String arguments, String clientId, Logger log) {
        log.info("Client {}: launch file {} from {}{}{}", clientId, fileName, url,
                application != null ? " with " + application : "",
                arguments != null ? " " + arguments : "");
    }
}
