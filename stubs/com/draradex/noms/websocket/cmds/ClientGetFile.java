/*
 * Stand-in for the desktop client's "get file" command (a file sent by the user's B2WS websocket
 * client). The stand-in client runs on this machine: the client path is read from this machine's
 * disk and copied into the local directory.
 */
package com.draradex.noms.websocket.cmds;

import com.draradex.noms.app.helpers.NOMSFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import models.users.UserClient;

import org.slf4j.Logger;

/**
 * Fetches a file from a user's client into a local directory.
 */
public class ClientGetFile {

    public ClientGetFile() {
    }

    /**
     * Copies the file at clientPath into localDir (same file name) and returns the local copy.
     */
    public NOMSFile getFile(String label, String clientPath, UserClient client, String localDir, Logger log) throws IOException {
        File source = new File(clientPath);
        if (!source.isFile()) {
            throw new FileNotFoundException("File " + clientPath + " not found on client " + client.getId());
        }
        File dir = new File(localDir);
        Files.createDirectories(dir.toPath());
        File target = new File(dir, source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.info("Got file {} ({}) from client {} into {}", clientPath, label, client.getId(), target);
        return new NOMSFile(target.getAbsolutePath(), target.getName());
    }
}
