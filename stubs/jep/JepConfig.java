// Stand-in for jep.JepConfig of the jep library: jep's native library can't be had,
// so the stand-in interpreters run scripts with this machine's python3. The config carries where the
// script's printed output goes.
package jep;

import java.io.OutputStream;

public class JepConfig {

    // null: the output goes to this program's own stdout / stderr, as with jep.
    OutputStream redirectOutputStream;
    OutputStream redirectErrorStream;

    // jep shares these modules' native extensions across sub-interpreters. Each stand-in interpreter
    // is its own python3 process, so there is nothing to share.
    public JepConfig addSharedModules(String... sharedModule) {
        return this;
    }

    public JepConfig redirectStdout(OutputStream outputStream) {
        this.redirectOutputStream = outputStream;
        return this;
    }

    public JepConfig redirectStdErr(OutputStream outputStream) {
        this.redirectErrorStream = outputStream;
        return this;
    }
}
