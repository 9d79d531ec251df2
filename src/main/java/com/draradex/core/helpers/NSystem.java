package com.draradex.core.helpers;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Ids, random numbers and stack traces.
 */
public final class NSystem {

    private NSystem() {
    }

    /**
     * @return {@code length} random characters out of [A-Za-z0-9]
     */
    public static String getRandomIdentifier(int length) {
        // A length of 0 gives ""; a negative length throws.
        return RandomStringUtils.randomAlphanumeric(length);
    }

    /**
     * @return a random int between min and max, both included
     */
    public static int randInt(int min, int max) {
        // max + 1 makes max inclusive; min greater than max throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * @param withoutDashes true to leave the dashes out, giving 32 hex characters
     * @return a new random UUID
     */
    public static String newUUID(boolean withoutDashes) {
        String uuid = UUID.randomUUID().toString();
        return withoutDashes ? uuid.replace("-", "") : uuid;
    }

    /**
     * @return a UUID derived from the text, the same text always gives the same UUID
     */
    public static String genUuidFromString(String text) {
        // A name-based version 3 UUID (MD5 of the bytes), so it is the same across runs and
        // machines.
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Builds (does not throw) an exception that carries the caller's current stack, for logging.
     */
    public static Exception getCurrentStackAsException(String message) {
        // The stack is filled in on creation, so it points at this method and its caller.
        return new Exception(message);
    }

    public static String getStackTraceAsString(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
