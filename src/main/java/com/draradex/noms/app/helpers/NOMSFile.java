package com.draradex.noms.app.helpers;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A file on this server: its absolute path and its name.
 */
@Getter
@ToString
@AllArgsConstructor
public class NOMSFile {

    /**
     * Both are set only by the constructor; there are no setters.
     */
    private final String fullPath;
    private final String fileName;
}
