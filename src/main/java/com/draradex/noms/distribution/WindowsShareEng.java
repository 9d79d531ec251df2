/*
 * getFile first splits the configured host into host and port, and the path into a share name and
 * a path inside the share. It then connects, signs in (as guest when no user is set), opens the
 * share and the file for reading, and streams the file to the local path. Nested
 * try-with-resources close the file, share, session, connection and client in reverse order before
 * the local file is returned.
 */
package com.draradex.noms.distribution;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import models.reports.configs.archives.WindowsShare;

import org.slf4j.Logger;

/**
 * Copies files from Windows (SMB) shares, with the smbj client. The host may carry a port
 * ("host:port", default 445).
 */
public class WindowsShareEng {

    /**
     * Used when the host names no port.
     */
    private static final int DEFAULT_PORT = 445;

    public WindowsShareEng() {
    }

    /**
     * Copies the file at share.getPath() ("share/dir/file", a leading "\\host\" allowed) to
     * dstLocalPath.
     *
     * @param configuredPath the path as configured, before evaluation (for the log)
     * @return the local copy
     */
    public File getFile(String dstLocalPath, WindowsShare share, String configuredPath, Logger log) throws IOException {
        String host = share.getHost();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        // Only a single colon that is not the first character counts: "files01:4450" gives host
        // "files01" and port 4450. A host with several colons, such as an IPv6 address, stays
        // whole on port 445, and a port that is not a number throws NumberFormatException.
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon);
        }

        // "\\files01\reports\out\a.csv" becomes "//files01/reports/out/a.csv" and splits into "",
        // "", "files01", "reports", "out", "a.csv"; the empty parts are then removed.
        List<String> parts = new ArrayList<>(Arrays.asList(share.getPath().replace('\\', '/').split("/")));
        parts.removeIf(String::isEmpty);
        // A UNC path (\\host\share\...) names the host first.
        if (share.getPath().startsWith("\\\\") || share.getPath().startsWith("//")) {
            // The host in the path is dropped and not compared; the connection always goes to
            // share.getHost().
            parts.remove(0);
        }
        if (parts.size() < 2) {
            throw new IOException("The path " + share.getPath() + " must name a share and a file in it.");
        }
        String shareName = parts.get(0);
        // smbj takes backslash-separated paths relative to the share root, for example
        // "out\a.csv".
        String pathInShare = String.join("\\", parts.subList(1, parts.size()));

        File dst = new File(dstLocalPath);
        log.info("Copying {} (configured as {}) from share {} on {}:{} to {}",
                pathInShare, configuredPath, shareName, host, port, dst);

        try (SMBClient client = new SMBClient();
             Connection connection = client.connect(host, port)) {
            // A null or empty user signs in as guest; a null password becomes an empty one, and a
            // null domain becomes "".
            AuthenticationContext auth = share.getUser() == null || share.getUser().isEmpty()
                    ? AuthenticationContext.guest()
                    : new AuthenticationContext(share.getUser(),
                    share.getPassword() != null ? share.getPassword().toCharArray() : new char[0],
                    share.getDomain() != null ? share.getDomain() : "");
            try (Session session = connection.authenticate(auth);
                 Share connected = session.connectShare(shareName)) {
                // Pipe and printer shares hold no files to open.
                if (!(connected instanceof DiskShare)) {
                    throw new IOException("The share " + shareName + " on " + host + " is not a disk share.");
                }
                // FILE_OPEN opens only an existing file and never creates one, and GENERIC_READ
                // asks for read access only. SMB2ShareAccess.ALL lets other clients go on reading,
                // writing or deleting the file while it is copied.
                try (com.hierynomus.smbj.share.File remote = ((DiskShare) connected).openFile(pathInShare,
                        EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL,
                        SMB2CreateDisposition.FILE_OPEN, null);
                     InputStream in = remote.getInputStream()) {
                    // A bare file name has no parent and is written relative to the working
                    // directory.
                    if (dst.getParentFile() != null) {
                        Files.createDirectories(dst.getParentFile().toPath());
                    }
                    // REPLACE_EXISTING overwrites any file already at dst.
                    long bytes = Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    log.info("Copied {} bytes of {} from share {} on {}", bytes, pathInShare, shareName, host);
                }
            }
        }
        return dst;
    }
}
