package models.reports.configs.archives;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where a file is on a Windows (SMB) share and how to sign in to it. The host may carry a port
 * ("host:port"); path is "share/dir/file" (slashes or backslashes, a leading "\\host\" is
 * allowed).
 */
@Data
@NoArgsConstructor
public class WindowsShare {

    private String host;
    private String domain;
    private String user;
    /**
     * Kept out of the generated toString, so printing or logging the object does not show the
     * password.
     */
    @ToString.Exclude
    private String password;
    private String path;
}
