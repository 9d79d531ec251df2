package com.draradex.noms.websocket.helpers;

import com.draradex.core.exceptions.FileSecurityPathException;
import com.draradex.core.helpers.AppConfig;
import com.draradex.core.helpers.FileHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Download links for files of the data folder. A link is
 * {@code AppConfig.baseURL + "/download/" + token}, without query string; the token carries the
 * file's absolute path and the name to download it as (URL-safe Base64), and the server's download
 * route maps it back with {@link #resolveDownload(String)} and {@link #resolveDownloadName(String)}.
 * Only files of the workflows' folder and of the temporary folder are served.
 */
public class ServerHelpers {

    private static final String DOWNLOAD_PATH = "/download/";

    private ServerHelpers() {
    }

    /**
     * @return the link that downloads the file under downloadName, or null when no path is given
     * @throws FileSecurityPathException when the file is outside the folders links are made for
     */
    public static String generateDownloadLink(String absolutePath, String downloadName) throws FileSecurityPathException {
        if (absolutePath == null) {
            return null;
        }
        // The path is checked and normalized before encoding, so the token holds the normalized
        // absolute path.
        Path path = checkAllowed(absolutePath);
        String name = downloadName != null ? downloadName : path.getFileName().toString();
        String token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((path + "\n" + name).getBytes(StandardCharsets.UTF_8));
        return FileHelper.removeTrailingSlash(AppConfig.baseURL) + DOWNLOAD_PATH + token;
    }

    /**
     * @return the absolute path of the file a download link's token names
     * @throws FileSecurityPathException when the token is not valid or names a file outside the folders links are made for
     */
    public static String resolveDownload(String token) throws FileSecurityPathException {
        return checkAllowed(decode(token)[0]).toString();
    }

    /**
     * @return the name the file of a download link's token is downloaded as
     * @throws FileSecurityPathException when the token is not valid
     */
    public static String resolveDownloadName(String token) throws FileSecurityPathException {
        return decode(token)[1];
    }

    private static String[] decode(String token) throws FileSecurityPathException {
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which becomes the
        // same invalid-link error.
        try {
            String text = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            // Splitting at the last newline keeps any newline in the path; e.g.
            // "/tmp/a.csv\nreport.csv" gives "/tmp/a.csv" and "report.csv".
            int separator = text.lastIndexOf('\n');
            if (separator < 0) {
                throw new FileSecurityPathException("Invalid download link.");
            }
            return new String[]{text.substring(0, separator), text.substring(separator + 1)};
        } catch (IllegalArgumentException e) {
            throw new FileSecurityPathException("Invalid download link.");
        }
    }

    private static Path checkAllowed(String absolutePath) throws FileSecurityPathException {
        Path path = Paths.get(absolutePath).toAbsolutePath().normalize();
        // Paths are compared element by element after removing '..'; e.g. /tmp2 is not inside
        // /tmp.
        if (!path.startsWith(Paths.get(FileHelper.getWorkFlowDir()).toAbsolutePath().normalize())
                && !path.startsWith(Paths.get(FileHelper.getTempDir()).toAbsolutePath().normalize())) {
            throw new FileSecurityPathException("The file " + absolutePath + " is outside the workflows' and temporary folders and can't be downloaded.");
        }
        return path;
    }
}
