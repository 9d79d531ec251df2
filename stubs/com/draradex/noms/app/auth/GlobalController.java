/*
 * Stand-in for the licence server's answers: it always refuses.
 */
package com.draradex.noms.app.auth;

/**
 * Answers from the licence server.
 */
public class GlobalController {

    private GlobalController() {
    }

    /**
     * The licence server's answer to the b2Win check. No licence server is reachable, so it
     * always refuses.
     */
    public static boolean hasb2Win() {
        return false;
    }
}
