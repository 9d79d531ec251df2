/*
 * Tells whether the program runs on Windows, using a flag Commons Lang reads once from the os.name
 * system property.
 */
package com.draradex.core.helpers;

import org.apache.commons.lang3.SystemUtils;

public final class OSValidator {

    private OSValidator() {
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
}
